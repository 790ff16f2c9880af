/*
 * Tags crash reports with a build-name extra, then starts the BugSense handler with the caller's
 * context and API key.
 */
package com.obmetia;

import android.content.Context;

import com.bugsense.trace.BugSenseHandler;

import java.util.HashMap;

public class BugSenseManager {

	private static final String jenkinsBuildName = "CoorsCoachCam";
	private static final String jenkinsBuildNameFieldName = "Jenkins Build Name";
	
	public static void setUpBugSense(Context context, String apiKey) {
		if(jenkinsBuildName != null) {

			HashMap<String, String> extras = new HashMap<String, String>();
			extras.put(jenkinsBuildNameFieldName, jenkinsBuildName);
			
			// The extras are registered before setup runs.
			BugSenseHandler.addExtras(extras);
			BugSenseHandler.setup(context, apiKey);
		}
	}
}
