/*
 * Wraps one AppMeasurement instance set up for a single page name, fills eVar1 and eVar2 with the
 * device type and model, and runs its track call inside a background task so the calling thread
 * does not wait for it. Callers can set extra variables through getAppMeasurement, call
 * asyncTrack, and then call reset.
 */
package com.raldelin.coachcam.omniture;

import android.app.Application;
import android.os.Build;

import com.raldelin.android.SupportAsyncTask;
import com.omniture.android.AppMeasurement;

public class OmnitureTracker {

	private AppMeasurement appMeasurement;

	public OmnitureTracker(Application application, String pageName) {
		appMeasurement = new AppMeasurement(application);
		appMeasurement.account = "YOUR_OMNITURE_ACCOUNT";
		appMeasurement.dc = "122";
		appMeasurement.pageName = pageName;
		appMeasurement.debugTracking = true;
		initVars();
	}

	private void initVars() {
		appMeasurement.eVar1 = "Android"; // Device Type
		appMeasurement.eVar2 = Build.MODEL; // Device Model
	}

	public void reset() {
		// clearVars clears the variables set so far, eVar1 and eVar2 included, so initVars must
		// run after it to restore them.
		appMeasurement.clearVars();
		initVars();
	}

	public AppMeasurement getAppMeasurement() {
		return appMeasurement;
	}

	public void asyncTrack() {
		SupportAsyncTask<Void, Void, Void> trackingTask = new SupportAsyncTask<Void, Void, Void>() {

			@Override
			protected Void doExecuteInBackground(Void... params) {
				appMeasurement.track();
				return null;
			}

			@Override
			protected void onResult(Void path) {
			}

			@Override
			protected void onFinished() {
			}

		};
		trackingTask.execute();
	}

}
