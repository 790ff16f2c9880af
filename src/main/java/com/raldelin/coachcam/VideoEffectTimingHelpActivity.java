/*
 * Help screen for the timing step: supplies its layout and title to HelpActivity, records a viewed
 * event when created, and reports no page name.
 */
package com.raldelin.coachcam;

import android.os.Bundle;

import com.raldelin.coachcam.flurry.FlurryLogger;

public class VideoEffectTimingHelpActivity extends HelpActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		FlurryLogger.logTimingHelpViewed();
	}


	@Override
	protected int getContentViewId() {
		return R.layout.help_screen_video_timing_screen;
	}


	@Override
	protected int getTitleStringId() {
		return R.string.help_screen_video_timing_screen_title;
	}


	@Override
	protected String getOmniturePageName() {
		return null;
	}
}
