/*
 * Main menu with three tap handlers. Help opens the menu's help screen, while the video and photo
 * buttons each start their flow and then log the chosen path through FlurryLogger.
 */
package com.raldelin.coachcam;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.raldelin.coachcam.flurry.FlurryLogger;

public class MainMenuActivity extends CoachCamActivity {

	@Override
	protected void onCreate( Bundle savedInstanceState ) {
		super.onCreate( savedInstanceState );
		setContentView( R.layout.main_menu_screen );
	}

	public void onHelpButtonTapped( View view ) {
		// No intent flags are set, so each tap pushes a new screen on top of the menu.
		Intent intent = new Intent( this, MainMenuHelpActivity.class );
		startActivity( intent );
	}

	public void onVideoButtonTapped( View view ) {
		Intent intent = new Intent( this, VideoEffectGalleryActivity.class );
		startActivity( intent );
		FlurryLogger.logVideoPathSelected();
	}

	public void onPhotoButtonTapped( View view ) {
		Intent intent = new Intent( this, PhotoHomeActivity.class );
		startActivity( intent );
		FlurryLogger.logPhotoPathSelected();
	}

	@Override
	protected String getOmniturePageName() {
		return "CCC Main Menu";
	}
}
