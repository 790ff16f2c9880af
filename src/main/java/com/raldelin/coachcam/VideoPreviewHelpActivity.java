/*
 * Help screen for the preview step: gives HelpActivity its layout and title, records a viewed
 * event when created, and reports no page name.
 */
package com.raldelin.coachcam;

import android.os.Bundle;

import com.raldelin.coachcam.flurry.FlurryLogger;

public class VideoPreviewHelpActivity extends HelpActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		FlurryLogger.logVideoPreviewHelpViewed();
	}


	@Override
	protected int getContentViewId() {
		return R.layout.help_screen_video_preview_screen;
	}


	@Override
	protected int getTitleStringId() {
		return R.string.help_screen_video_preview_screen_title;
	}


	@Override
	protected String getOmniturePageName() {
		return null;
	}
}
