/*
 * Main menu help screen: it supplies the layout and title ids that the base help screen inflates,
 * then logs a view event through FlurryLogger after the base setup has run.
 */
package com.raldelin.coachcam;

import android.os.Bundle;

import com.raldelin.coachcam.flurry.FlurryLogger;

public class MainMenuHelpActivity extends HelpActivity {

	@Override
	protected void onCreate( Bundle savedInstanceState ) {
		super.onCreate( savedInstanceState );
		FlurryLogger.logMainMenuHelpViewed();
	}

	@Override
	protected int getContentViewId() {
		return R.layout.help_screen_main_menu;
	}

	@Override
	protected int getTitleStringId() {
		return R.string.help_screen_main_menu_title;
	}

	@Override
	protected String getOmniturePageName() {
		return null;
	}

}
