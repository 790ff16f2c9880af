// Part of the Facebook SDK stand-in (see Facebook.java): Facebook's Graph service, kept in memory.
// Accounts come from the login screen's answers; uploads, links and tags are kept under new ids.
package com.facebook.android;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

final class GraphService {

	private static final Map<String, JSONObject> accountsByToken = new HashMap<String, JSONObject>();
	private static final Map<String, JSONObject> objects = new HashMap<String, JSONObject>();
	private static long lastId = 1000;

	static synchronized void addAccount(String token, String name) {
		try {
			accountsByToken.put(token, new JSONObject().put("id", newId()).put("name", name));
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	static synchronized String request(String token, String graphPath, String httpMethod, Bundle parameters) {
		try {
			JSONObject account = token == null ? null : accountsByToken.get(token);
			if (account == null) {
				return error("OAuthException", "An active access token must be used");
			}
			String path = graphPath.startsWith("/") ? graphPath.substring(1) : graphPath;
			String[] parts = path.split("/");
			boolean post = "POST".equalsIgnoreCase(httpMethod);
			if (!post && path.equals("me")) {
				return account.toString();
			}
			if (post && (path.equals("me/photos") || path.equals("me/videos"))) {
				byte[] upload = parameters.getByteArray(path.equals("me/photos") ? "picture" : "source");
				if (upload == null || upload.length == 0) {
					return error("GraphMethodException", "The upload is empty");
				}
				return keep(account, path, upload.length).toString();
			}
			if (post && path.equals("me/links") && parameters.getString("link") != null) {
				return keep(account, path, 0).put("link", parameters.getString("link")).toString();
			}
			// A tag is answered true but not kept; Facebook adds it to the photo.
			if (post && parts.length == 3 && parts[1].equals("tags") && objects.containsKey(parts[0])) {
				return "true";
			}
			if (!post && parts.length == 1 && objects.containsKey(parts[0])) {
				JSONObject object = objects.get(parts[0]);
				// The fields parameter is ignored; an object answers only its id and link.
				return new JSONObject().put("id", object.getString("id")).put("link", object.getString("link")).toString();
			}
			return error("GraphMethodException", "Unsupported " + httpMethod + " request: " + graphPath);
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	private static JSONObject keep(JSONObject account, String edge, int size) throws JSONException {
		String id = newId();
		JSONObject object = new JSONObject().put("id", id).put("from", account.getString("id")).put("edge", edge)
				.put("size", size).put("link", "https://www.facebook.com/" + id);
		objects.put(id, object);
		return new JSONObject().put("id", id);
	}

	private static String newId() {
		return String.valueOf(++lastId);
	}

	private static String error(String type, String message) throws JSONException {
		return new JSONObject().put("error", new JSONObject().put("type", type).put("message", message)).toString();
	}
}
