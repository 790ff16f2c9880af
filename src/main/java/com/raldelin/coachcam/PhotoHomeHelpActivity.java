/*
 * Photo home help screen: it gives the base help screen its layout and title ids, then logs a view
 * event through FlurryLogger after the base onCreate has run.
 */
package com.raldelin.coachcam;

import android.os.Bundle;

import com.raldelin.coachcam.flurry.FlurryLogger;

public class PhotoHomeHelpActivity extends HelpActivity {

	@Override
	protected void onCreate( Bundle savedInstanceState ) {
		super.onCreate( savedInstanceState );
		FlurryLogger.logPhotoHelpViewed();
	}

	@Override
	protected int getContentViewId() {
		return R.layout.help_screen_photo_home;
	}

	@Override
	protected int getTitleStringId() {
		return R.string.help_screen_photo_home_title;
	}

	@Override
	protected String getOmniturePageName() {
		return null;
	}

}
