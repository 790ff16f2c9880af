/*
 * Pre-recording screen: it inflates its layout, hides the help button, applies the app's default
 * font and shows a tip image chosen by the video effect held in the application's composition
 * info. Taps lead to the main menu, to the recording screen, or back to the screen that opened
 * this one.
 */
package com.raldelin.coachcam;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.raldelin.coachcam.video.VideoEffect;

public class GetReadyToRecordActivity extends CoachCamActivity {

	private TextView titleBarTextView;
	private Button effectsButton;
	private TextView startTextView;

	@Override
	protected void onCreate( Bundle savedInstanceState ) {
		super.onCreate( savedInstanceState );
		setContentView( R.layout.get_ready_to_record );
		hideHelpButton();
		titleBarTextView = (TextView) findViewById( R.id.title_bar_text_view );
		effectsButton = (Button) findViewById( R.id.effects_button );
		startTextView = (TextView) findViewById( R.id.start_text_view );
		setupFonts();
		// This runs after setContentView because it looks up the tip image view in the inflated
		// layout.
		setupTipImageView();
	}

	private void hideHelpButton() {
		findViewById( R.id.help_button ).setVisibility( View.INVISIBLE );
	}

	private void setupTipImageView() {
		VideoEffect selectedVideoEffect = getCoachCamApplication().getVideoCompositionInfo().getVideoEffect();
		// The drawable is found by name at runtime, and getIdentifier returns 0 when no drawable
		// has the effect's image name.
		int resId = getResources().getIdentifier( selectedVideoEffect.getPreRecordImageName(), "drawable", getPackageName() );
		ImageView tipImageView = (ImageView) findViewById( R.id.pre_record_tip_image_view );
		tipImageView.setImageResource( resId );
	}

	private void setupFonts() {
		Typeface textFont = getCoachCamApplication().getDefaultTextFont();
		titleBarTextView.setTypeface( textFont );
		titleBarTextView.setText( R.string.get_ready_to_record_title );
		effectsButton.setTypeface( textFont );
		startTextView.setTypeface( textFont );
	}

	public void onHomeButtonTapped( View v ) {
		Intent intent = new Intent( getApplicationContext(), MainMenuActivity.class );
		// With CLEAR_TOP, an existing main menu is brought forward and the screens stacked above
		// it are finished, so no second copy is pushed.
		intent.addFlags( Intent.FLAG_ACTIVITY_CLEAR_TOP );
		startActivity( intent );
	}

	public void onHelpButtonTapped( View v ) {
		// do nothing
	}

	public void onStartButtonTapped( View v ) {
		Intent intent = new Intent( getApplicationContext(), VideoRecordActivity.class );
		startActivity( intent );
		// Finishing removes this screen from the back stack, so leaving the recorder does not come
		// back here.
		finish();
	}

	public void onEffectsButtonTapped( View v ) {
		// Finishing pops this screen and returns to the one that launched it, with no result
		// passed back.
		finish();
	}

	@Override
	protected String getOmniturePageName() {
		return "CCC Get Ready To Record Screen";
	}

}
