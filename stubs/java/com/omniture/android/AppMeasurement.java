// Stand-in for the Omniture AppMeasurement SDK, which no registry serves: track() logs the page and
// its variables (android.util.Log, tag AppMeasurement) instead of sending them.
package com.omniture.android;

import android.app.Application;
import android.util.Log;

public class AppMeasurement {

	private static final String TAG = "AppMeasurement";

	public String account;
	public String dc;
	public String pageName;
	public boolean debugTracking;
	public String eVar1;
	public String eVar2;
	public String eVar3;
	public String events;

	private final Application application;

	public AppMeasurement(Application application) {
		this.application = application;
	}

	/** Clears the variables and events; the account and page stay. */
	public void clearVars() {
		eVar1 = null;
		eVar2 = null;
		eVar3 = null;
		events = null;
	}

	public void track() {
		Log.i(TAG, "Page: " + pageName + " account=" + account + " dc=" + dc + " app=" + application.getPackageName()
				+ " eVar1=" + eVar1 + " eVar2=" + eVar2 + " eVar3=" + eVar3 + " events=" + events);
	}
}
