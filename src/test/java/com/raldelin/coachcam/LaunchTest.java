/*
 * Starts the app through its launcher and checks where it goes. A bind link is checked for the
 * user and campaign values it stores and for the events posted to a local HTTP server. launch
 * drives the launcher activity from setup to destroy and returns the class name of the screen it
 * started, so each test asserts on one string.
 */
package com.raldelin.coachcam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;

import org.robolectric.RuntimeEnvironment;

import com.daldanor.android.DaldaNor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** The launcher activity opens the age gate on a first run and the main menu once verified. */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

	/** Starts the manifest's launcher activity and returns the screen it opens after the splash delay. */
	static String launch(Intent intent) throws Exception {
		// The launch intent is looked up from the package manager, so no activity class is named
		// here.
		Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage("com.raldelin.coachcam");
		// The component is set on the caller's intent, keeping its action and data, which is how
		// the bind link reaches the launcher.
		intent.setComponent(launcher.getComponent());
		@SuppressWarnings("unchecked")
		Class<? extends Activity> launcherClass = (Class<? extends Activity>) Class.forName(launcher.getComponent().getClassName());
		ActivityController<? extends Activity> controller = Robolectric.buildActivity(launcherClass, intent).setup();
		// Real time passes here; the wait must outlast the screen's delay, or no start is recorded
		// and next is null.
		Thread.sleep(2500);
		Intent next = shadowOf(controller.get()).getNextStartedActivity();
		System.out.println(launcherClass.getSimpleName() + " opened " + next.getComponent().getShortClassName());
		// The activity is torn down so it does not outlive the test.
		controller.pause().stop().destroy();
		return next.getComponent().getClassName();
	}

	@Test
	public void firstRunOpensTheAgeGate() throws Exception {
		assertEquals(AgeVerificationActivity.class.getName(), launch(new Intent(Intent.ACTION_MAIN)));
		assertTrue(ShadowLog.getLogsForTag("BugSenseHandler").stream().anyMatch(log -> log.msg.startsWith("Crash reporting set up")));
		assertTrue(ShadowLog.getLogsForTag("DaldaNor").stream().anyMatch(log -> log.msg.contains("event=User has launched the app.")));
	}

	@Test
	public void verifiedAgeOpensTheMainMenu() throws Exception {
		// Stores the flag the age gate sets, so the launch skips the gate.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putBoolean("user_of_legal_age", true).commit();
		assertEquals(MainMenuActivity.class.getName(), launch(new Intent(Intent.ACTION_MAIN)));
	}

	@Test
	public void bindLinkStoresUserAndCampaign() throws Exception {
		// The link's user and ic query values are expected under DaldaNor's preference keys.
		launch(new Intent(Intent.ACTION_VIEW, Uri.parse("coldfx://daldanor/bind?user=U7&ic=IC3")));
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
		assertEquals("U7", preferences.getString(DaldaNor.DALDANOR_USER_ID, null));
		assertEquals("IC3", preferences.getString(DaldaNor.DALDANOR_IC, null));
	}

	/** The tracker's host is this machine through the test resources' hosts file; the tracker's port is 80. */
	@Test
	public void bindLinkLaunchSendsEachEventToTheTracker() throws Exception {
		BlockingQueue<String> events = new LinkedBlockingQueue<>();
		// Binds the loopback address on port 80; a backlog of 0 leaves the queue length to the
		// system.
		HttpServer tracker = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 80), 0);
		tracker.createContext("/app/event", exchange -> {
			events.add(new String(exchange.getRequestBody().readAllBytes(), "UTF-8"));
			// Length 2 matches the "ok" body written next.
			exchange.sendResponseHeaders(200, 2);
			exchange.getResponseBody().write("ok".getBytes());
			exchange.close();
		});
		tracker.start();
		try {
			launch(new Intent(Intent.ACTION_VIEW, Uri.parse("coldfx://daldanor/bind?user=u-55&ic=ic-77")));
			// Each poll waits up to five seconds and gives null if nothing came. The first body
			// must be the start event and the second the launch event, form-encoded with spaces as
			// '+'.
			assertEquals("event=start&ic=ic-77&user=u-55", events.poll(5, TimeUnit.SECONDS));
			assertEquals("event=User+has+launched+the+app.&ic=ic-77&user=u-55", events.poll(5, TimeUnit.SECONDS));
		} finally {
			// stop(0) closes at once and frees port 80 for other tests.
			tracker.stop(0);
		}
	}
}
