// Stand-in for the BugSense crash reporting SDK, which no registry serves: it keeps the extras and
// the API key and logs that reporting is set up; nothing is sent anywhere.
package com.bugsense.trace;

import android.content.Context;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public class BugSenseHandler {

	private static final String TAG = "BugSenseHandler";
	private static final Map<String, String> extras = new HashMap<String, String>();
	private static String apiKey;

	public static void addExtras(Map<String, String> newExtras) {
		extras.putAll(newExtras);
	}

	public static void setup(Context context, String key) {
		apiKey = key;
		Log.i(TAG, "Crash reporting set up for " + context.getPackageName() + " with key " + apiKey + " and extras " + extras);
	}
}
