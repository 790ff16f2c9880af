/*
 * Builds each help screen in turn from a table. For each row it checks the title bar text, the
 * logged Help_Viewed event carrying that screen's name, and that Done finishes the activity.
 */
package com.raldelin.coachcam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/** Each help screen shows its title, logs its view and closes on Done. */
@RunWith(RobolectricTestRunner.class)
public class HelpScreensTest {

	@Test
	public void eachHelpScreenShowsItsTitleAndDoneCloses() {
		// Each row holds the activity class, the expected title's string id and the screen value
		// inside the logged event.
		Object[][] screens = {
				{ MainMenuHelpActivity.class, R.string.help_screen_main_menu_title, "main" },
				{ PhotoHomeHelpActivity.class, R.string.help_screen_photo_home_title, "photo" },
				{ VideoEffectGalleryHelpActivity.class, R.string.help_screen_video_effect_gallery_title, "effects" },
				{ VideoEffectTimingHelpActivity.class, R.string.help_screen_video_timing_screen_title, "timing" },
				{ VideoPreviewHelpActivity.class, R.string.help_screen_video_preview_screen_title, "preview" },
				{ VideoRecordHelpActivity.class, R.string.help_screen_video_recording_title, "recording" } };
		for (Object[] screen : screens) {
			@SuppressWarnings("unchecked")
			HelpActivity activity = Robolectric.setupActivity((Class<? extends HelpActivity>) screen[0]);
			TextView title = (TextView) activity.findViewById(R.id.title_bar_text_view);
			assertEquals(activity.getString((Integer) screen[1]), title.getText().toString());
			// The expected event doubles as the assertion message, so a failure names the row.
			String event = "Event: Help_Viewed {screen=" + screen[2] + "}";
			assertTrue(event, ShadowLog.getLogsForTag("FlurryAgent").stream().anyMatch(log -> log.msg.equals(event)));

			activity.findViewById(R.id.done_button).performClick();
			assertTrue(activity.isFinishing());
		}
	}
}
