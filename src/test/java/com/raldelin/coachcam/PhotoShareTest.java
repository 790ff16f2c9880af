/*
 * Puts a real JPEG on the share screen and drives both logins and the share. Facebook goes through
 * ShareMovieTest's login helper and Twitter through the login page of the TwitterService started
 * in startTwitter, followed by the share confirmation. Results are read from the service's
 * uploads, the analytics log, the latest dialog or toast, and TestMediaProvider's last insert. A
 * new share screen built after a login shows which choices and names were stored.
 */
package com.raldelin.coachcam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.ExifInterface;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.TextView;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;

import twitterservice.TwitterService;

/** The coached photo is shared to Facebook and Twitter and added to the device gallery. */
@RunWith(RobolectricTestRunner.class)
public class PhotoShareTest {

	/** One service for the class: twitter4j keeps the authentication URL of its first configuration. */
	private static TwitterService twitter;
	/**
	 * A fresh 320x240 photo written before each test.
	 */
	private File photo;

	@BeforeClass
	public static void startTwitter() throws Exception {
		// The name given here is the user name the Twitter box is expected to show after login.
		twitter = new TwitterService("coach_fan");
		twitter.pointTwitter4jHere();
	}

	@AfterClass
	public static void stopTwitter() {
		twitter.stop();
	}

	@Before
	public void setUp() throws Exception {
		// Prepared before each test, because the gallery insert is read from it afterwards.
		TestMediaProvider.setUp();
		photo = PhotoPathTest.photo(new File(RuntimeEnvironment.getApplication().getCacheDir(), "coached.jpg"), 320, 240, ExifInterface.ORIENTATION_NORMAL);
	}

	/**
	 * Each call builds a new activity, so a second screen shows only what an earlier one stored.
	 */
	private PhotoShareActivity shareScreen() {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), PhotoShareActivity.class).putExtra(PhotoShareActivity.INTENT_EXTRA_IMAGE_URL, photo.getPath());
		return Robolectric.buildActivity(PhotoShareActivity.class, intent).setup().get();
	}

	private static View box(Activity activity, int service, int view) {
		// Both service layouts contain the same child ids, so the lookup starts inside the given
		// service's layout.
		return activity.findViewById(service).findViewById(view);
	}

	private static String userName(Activity activity, int service) {
		return ((TextView) box(activity, service, R.id.user_name)).getText().toString();
	}

	/** Plays Twitter's login page in TwitterWebviewActivity (the stand-in's redirect reaches the web view client, or the user backs out) and hands its result back. */
	static void answerTwitterLogin(Activity activity, boolean followRedirect) throws Exception {
		Intent login = shadowOf(activity).getNextStartedActivity();
		// The login intent is replayed in a real TwitterWebviewActivity, which loads the login URL
		// in its web view.
		TwitterWebviewActivity page = Robolectric.buildActivity(TwitterWebviewActivity.class, login).setup().get();
		WebView webView = (WebView) page.findViewById(R.id.webview);
		if (followRedirect) {
			// Redirects are not followed, so the 302 and its Location can be read and handed to
			// the web view client, which must claim the URL by returning true.
			HttpURLConnection connection = (HttpURLConnection) new URL(shadowOf(webView).getLastLoadedUrl()).openConnection();
			connection.setInstanceFollowRedirects(false);
			assertEquals(302, connection.getResponseCode());
			assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, connection.getHeaderField("Location")));
		}
		// The page's result, whatever it set, goes back to the share screen as that login's
		// answer.
		shadowOf(activity).receiveResult(login, shadowOf(page).getResultCode(), shadowOf(page).getResultIntent());
	}

	private static void logInToFacebook(PhotoShareActivity activity, String token, String name) throws InterruptedException {
		box(activity, R.id.facebook_sharing_layout, R.id.sharing_checkbox).performClick();
		ShareMovieTest.answerFacebookLogin(activity, Activity.RESULT_OK, token, name);
		// The name appears only after the login completes, so it is polled for.
		assertTrue(VideoProcessingTest.idleUntil(() -> userName(activity, R.id.facebook_sharing_layout).equals(name)));
	}

	private static void logInToTwitter(PhotoShareActivity activity) throws Exception {
		box(activity, R.id.twitter_sharing_layout, R.id.sharing_checkbox).performClick();
		answerTwitterLogin(activity, true);
		assertTrue(VideoProcessingTest.idleUntil(() -> userName(activity, R.id.twitter_sharing_layout).equals("coach_fan")));
	}

	private static void confirmShare(PhotoShareActivity activity) {
		activity.findViewById(R.id.sharing).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Idling the main looper runs the work posted by the confirm click.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static boolean dialogShows(int message) throws InterruptedException {
		return VideoProcessingTest.idleUntil(() -> {
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			// Accepts only a showing alert dialog whose message is exactly the given string.
			return dialog != null && dialog.isShowing() && RuntimeEnvironment.getApplication().getString(message).equals(shadowOf(dialog).getMessage().toString());
		});
	}

	@Test
	public void bothServicesLogInAndTheShareReachesThemAndTheGallery() throws Exception {
		PhotoShareActivity activity = shareScreen();

		logInToFacebook(activity, "photo-token", "Pat Doe");
		logInToTwitter(activity);
		assertTrue(((CheckBox) box(activity, R.id.facebook_sharing_layout, R.id.sharing_checkbox)).isChecked());
		assertTrue(((CheckBox) box(activity, R.id.twitter_sharing_layout, R.id.sharing_checkbox)).isChecked());
		// A second screen built after login must show the Twitter box still checked with the same
		// name, read from what the first stored.
		PhotoShareActivity remembered = shareScreen();
		assertTrue(((CheckBox) box(remembered, R.id.twitter_sharing_layout, R.id.sharing_checkbox)).isChecked());
		assertEquals("coach_fan", userName(remembered, R.id.twitter_sharing_layout));

		confirmShare(activity);

		assertTrue(dialogShows(R.string.sharing_confirmation_message));
		assertEquals(1, twitter.getUploadedImages().size());
		// Exactly one image reached the service, and its first byte is checked.
		assertEquals((byte) 0x89, twitter.getUploadedImages().get(0)[0]);
		// Both services appear in one analytics event line.
		assertTrue(ShadowLog.getLogsForTag("AppMeasurement").stream().anyMatch(log -> log.msg.contains("events=Share Facebook & Share Twitter")));
		assertTrue(TestMediaProvider.lastInserted().length() > 0);
	}

	@Test
	public void withNothingCheckedThePictureIsSaved() throws Exception {
		PhotoShareActivity activity = shareScreen();
		confirmShare(activity);
		assertTrue(dialogShows(R.string.picture_saved_message));
		assertTrue(TestMediaProvider.lastInserted().length() > 0);
	}

	@Test
	public void aFailingServiceShowsItsError() throws Exception {
		PhotoShareActivity activity = shareScreen();
		logInToFacebook(activity, "expiring-token", "Lee Moe");
		// Overwrites the saved token in the preferences FacebookSessionStore uses, so the next
		// screen restores it and the post must end in the Facebook error toast.
		activity.getSharedPreferences("facebook-session", Activity.MODE_PRIVATE).edit().putString("access_token", "revoked-token").commit();

		PhotoShareActivity again = shareScreen();
		confirmShare(again);
		assertTrue(VideoProcessingTest.idleUntil(() -> again.getString(R.string.unable_to_post_to_facebook).equals(ShadowToast.getTextOfLatestToast())));
	}

	@Test
	public void aCancelledOrBlankVerifierFailsTheTwitterLogin() throws Exception {
		PhotoShareActivity activity = shareScreen();
		CheckBox twitterBox = (CheckBox) box(activity, R.id.twitter_sharing_layout, R.id.sharing_checkbox);

		twitterBox.performClick();
		// No redirect is followed, so the login fails and the box must end unchecked.
		answerTwitterLogin(activity, false);
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(twitterBox.isChecked());

		twitterBox.performClick();
		Intent login = shadowOf(activity).getNextStartedActivity();
		// A verifier of only whitespace counts as blank: the box stays unchecked and no name is
		// shown.
		shadowOf(activity).receiveResult(login, Activity.RESULT_OK, new Intent().putExtra("oauth_verifier", " "));
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(twitterBox.isChecked());
		assertEquals("", userName(activity, R.id.twitter_sharing_layout));
	}

	@Test
	public void aStoredTokenWithoutANameVerifiesCredentials() throws Exception {
		PhotoShareActivity activity = shareScreen();
		logInToTwitter(activity);
		// Removes the stored Twitter name and clears the share screen's choices while the token
		// stays.
		activity.getSharedPreferences("twitter_session", Activity.MODE_PRIVATE).edit().remove("TWITTER_USERNAME_KEY").commit();
		activity.getSharedPreferences("SHARE_ACTIVITY_USER_PREFERENCES_KEY", Activity.MODE_PRIVATE).edit().clear().commit();

		PhotoShareActivity again = shareScreen();
		assertEquals("", userName(again, R.id.twitter_sharing_layout));
		box(again, R.id.twitter_sharing_layout, R.id.sharing_checkbox).performClick();
		assertTrue(VideoProcessingTest.idleUntil(() -> userName(again, R.id.twitter_sharing_layout).equals("coach_fan")));
		// With a token already stored, checking the box fetches the name without starting a login
		// activity.
		assertNull(shadowOf(again).getNextStartedActivity());
	}
}
