/*
 * Base class for help screens. Each subclass gives a layout id and a title string id, which
 * onCreate inflates and sets. The default font is then applied to the title bar and the done
 * button, and Done simply finishes the screen.
 */
package com.raldelin.coachcam;

import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

public abstract class HelpActivity extends CoachCamActivity {

	private TextView titleBarTextView;
	private Button doneButton;

	@Override
	protected void onCreate( Bundle savedInstanceState ) {
		super.onCreate( savedInstanceState );
		setContentView( getContentViewId() );
		titleBarTextView = (TextView) findViewById( R.id.title_bar_text_view );
		doneButton = (Button) findViewById( R.id.done_button );
		titleBarTextView.setText( getTitleStringId() );
		setupFonts();
	}

	private void setupFonts() {
		Typeface textFont = getCoachCamApplication().getDefaultTextFont();
		// These checks let a subclass layout leave out either view without failing here.
		if (titleBarTextView != null) {
			titleBarTextView.setTypeface( textFont );
		}
		if (doneButton != null) {
			doneButton.setTypeface( textFont );
		}
	}

	protected abstract int getContentViewId();
	
	protected abstract int getTitleStringId();

	public void onDoneButtonTapped( View view ) {
		finish();
	}

}
