/*
 * Clicks each main menu button and checks the screen it started, then checks the Path_Selected
 * events logged for the video and photo choices.
 */
package com.raldelin.coachcam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/** The main menu's buttons open their screens, and each path choice is logged. */
@RunWith(RobolectricTestRunner.class)
public class MainMenuTest {

	@Test
	public void buttonsOpenTheirScreens() {
		MainMenuActivity activity = Robolectric.setupActivity(MainMenuActivity.class);
		// buttons and screens are parallel arrays: index i pairs a button with the screen it must
		// open.
		int[] buttons = { R.id.video_button, R.id.photo_button, R.id.help_button };
		Class<?>[] screens = { VideoEffectGalleryActivity.class, PhotoHomeActivity.class, MainMenuHelpActivity.class };
		for (int i = 0; i < buttons.length; i++) {
			activity.findViewById(buttons[i]).performClick();
			// getNextStartedActivity removes the intent it returns, so each click is checked
			// against its own start.
			assertEquals(screens[i].getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		}
		assertTrue(ShadowLog.getLogsForTag("FlurryAgent").stream().anyMatch(log -> log.msg.equals("Event: Path_Selected {path=video}")));
		assertTrue(ShadowLog.getLogsForTag("FlurryAgent").stream().anyMatch(log -> log.msg.equals("Event: Path_Selected {path=photo}")));
	}
}
