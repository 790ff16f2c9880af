/*
 * Base for the app's screens: it records a page view through OmnitureTracker when the subclass
 * gives a page name. It also opens a Flurry session in onStart and closes it in onStop. If
 * getOmniturePageName returns null, omnitureTracker stays null, so subclasses that use it must
 * return a name.
 */
package com.raldelin.coachcam;

import android.app.Activity;
import android.os.Bundle;

import com.flurry.android.FlurryAgent;
import com.raldelin.coachcam.application.CoachCamApplication;
import com.raldelin.coachcam.omniture.OmnitureTracker;

public abstract class CoachCamActivity extends Activity {

	protected OmnitureTracker omnitureTracker;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		String pageName = getOmniturePageName();
		if(pageName != null){
			omnitureTracker = new OmnitureTracker(this.getApplication(), pageName);
			omnitureTracker.asyncTrack();
		}
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		// Every onStart pairs with the onEndSession in onStop, so each visible period of the
		// screen is one session.
		FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
	}

	@Override
	protected void onStop() {
		super.onStop();
		FlurryAgent.onEndSession(this);
	}
	
	protected abstract String getOmniturePageName();
	
	protected CoachCamApplication getCoachCamApplication(){
		return (CoachCamApplication) getApplication();
	}
	
}
