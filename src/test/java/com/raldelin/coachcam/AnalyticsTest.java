/*
 * Opens the main menu through a Robolectric controller and reads the analytics lines from the
 * captured log: a session start on setup, a page view that is polled for, and a session end after
 * pause and stop.
 */
package com.raldelin.coachcam;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

/** A screen's Flurry session and its Omniture page reach the analytics stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class AnalyticsTest {

	private static boolean logged(String tag, String text) {
		// Matches a substring, since a logged line may carry more text than is checked.
		return ShadowLog.getLogsForTag(tag).stream().anyMatch(log -> log.msg.contains(text));
	}

	@Test
	public void aScreenOpensAndClosesItsSessionAndTracksItsPage() throws Exception {
		ActivityController<MainMenuActivity> controller = Robolectric.buildActivity(MainMenuActivity.class).setup();
		assertTrue(logged("FlurryAgent", "Session started: MainMenuActivity"));
		// The page line is polled with idleUntil rather than checked once after setup.
		assertTrue(VideoProcessingTest.idleUntil(() -> logged("AppMeasurement", "Page: CCC Main Menu")));

		controller.pause().stop();
		assertTrue(logged("FlurryAgent", "Session ended: MainMenuActivity"));
	}
}
