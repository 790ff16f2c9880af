// Part of the Facebook SDK stand-in (see Facebook.java).
package com.facebook.android;

import org.json.JSONException;
import org.json.JSONObject;

public final class Util {

	/**
	 * Parses a Graph answer; "true" becomes {"value": true}, and an answer that holds an error
	 * throws it as a FacebookError.
	 */
	public static JSONObject parseJson(String response) throws JSONException, FacebookError {
		if (response.equals("false")) {
			throw new FacebookError("request failed");
		}
		if (response.equals("true")) {
			response = "{\"value\" : true}";
		}
		JSONObject json = new JSONObject(response);
		// error_code answers pass; the real SDK throws.
		if (json.has("error")) {
			JSONObject error = json.getJSONObject("error");
			throw new FacebookError(error.getString("message"));
		}
		return json;
	}
}
