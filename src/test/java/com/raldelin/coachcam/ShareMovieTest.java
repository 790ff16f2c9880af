/*
 * Tests the share dialog that opens on a composed movie: Facebook upload, email, save to gallery
 * and cancel. Before each test, an effect is chosen, a one-second video is written at the
 * temporary processed path, and the composition's final path is set to a file named after the
 * running test. answerFacebookLogin stands in for the Facebook login screen by answering its
 * intent. shareOnFacebook taps the button, answers the login and waits until the dialog finishes.
 * The tests then check the latest toast, the email chooser's extras, the copied gallery file and
 * its media scan, and that a kept session opens no second login.
 */
package com.raldelin.coachcam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.facebook.android.Facebook;
import com.raldelin.coachcam.application.CoachCamApplication;
import com.raldelin.coachcam.sdcard.SDCardUtils;
import com.raldelin.coachcam.video.VideoCompositionInfo;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestName;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

/** The composed movie is shared to Facebook, by email, or saved to the gallery. */
@RunWith(RobolectricTestRunner.class)
public class ShareMovieTest {

	/**
	 * Gives the running test method's name, which the setup uses so each test saves to its own
	 * gallery file.
	 */
	@Rule
	public TestName testName = new TestName();

	/**
	 * Written fresh before each test; tests that delete it make saving or uploading fail.
	 */
	private File composedVideo;

	@Before
	public void composedMovie() throws Exception {
		// Choosing an effect stores a new composition, which the lines below then edit.
		TestVideos.chooseEffect(4);
		composedVideo = TestVideos.make(new File(SDCardUtils.getTempProcessedVideoPath()), 1);
		VideoCompositionInfo info = ((CoachCamApplication) RuntimeEnvironment.getApplication()).getVideoCompositionInfo();
		// For the first test this becomes the final videos folder plus
		// "facebookEmailAndGallery.mp4"; the gallery save later reads this path back.
		info.setFinalVideoPath(new File(SDCardUtils.COORS_LIGHT_FINAL_VIDEOS_PATH, testName.getMethodName() + ".mp4").getPath());
		info.notifyStateChange();
	}

	/** Plays Facebook's login screen that the sharing started: it answers the account's token, lifetime and name. */
	static void answerFacebookLogin(Activity activity, int resultCode, String token, String name) {
		// The login must be the very next started activity, or the action check fails.
		Intent login = shadowOf(activity).getNextStartedActivity();
		assertEquals(Facebook.LOGIN_ACTION, login.getAction());
		// A fixed lifetime of 3600 is sent; a cancelled login passes a null token and name.
		Intent answer = new Intent().putExtra(Facebook.TOKEN, token).putExtra(Facebook.EXPIRES, 3600L).putExtra(Facebook.NAME, name);
		// Delivers the answer to the activity as if the login screen had returned it.
		shadowOf(activity).receiveResult(login, resultCode, answer);
	}

	/** Opens the dialog, taps Facebook, answers its login screen and waits for the dialog to close. */
	private static ShareMovieDialogActivity shareOnFacebook(int loginResult, String token, String name) throws InterruptedException {
		ShareMovieDialogActivity activity = Robolectric.setupActivity(ShareMovieDialogActivity.class);
		activity.findViewById(R.id.facebook_button).performClick();
		answerFacebookLogin(activity, loginResult, token, name);
		// Polls for about a minute at most; the dialog closing marks the end of the attempt,
		// whether it succeeded or failed.
		assertTrue(VideoProcessingTest.idleUntil(activity::isFinishing));
		return activity;
	}

	@Test
	public void facebookEmailAndGallery() throws Exception {
		ShareMovieDialogActivity activity = shareOnFacebook(Activity.RESULT_OK, "movie-token", "Pat Doe");
		assertEquals(activity.getString(R.string.share_movie_facebook_success), ShadowToast.getTextOfLatestToast());

		activity = Robolectric.setupActivity(ShareMovieDialogActivity.class);
		activity.findViewById(R.id.email_button).performClick();
		// The email button starts a chooser, and the send intent sits inside it under
		// EXTRA_INTENT.
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		Intent email = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, email.getAction());
		assertEquals(activity.getString(R.string.share_movie_dialog_email_subject), email.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals(activity.getString(R.string.share_movie_dialog_email_body), email.getStringExtra(Intent.EXTRA_TEXT));
		// The attachment is a file Uri of the composed video itself.
		assertEquals(Uri.fromFile(composedVideo), email.getParcelableExtra(Intent.EXTRA_STREAM));

		// The email tap did not close the dialog, so the same activity is used for the gallery
		// button.
		activity.findViewById(R.id.save_to_gallery_button).performClick();
		String galleryPath = ((CoachCamApplication) activity.getApplication()).getVideoCompositionInfo().getFinalVideoPath();
		assertEquals(activity.getString(R.string.share_movie_save_to_gallery_success), ShadowToast.getTextOfLatestToast());
		// A byte-for-byte match shows that the save copies the composed video to the final path.
		assertTrue(Arrays.equals(Files.readAllBytes(composedVideo.toPath()), Files.readAllBytes(new File(galleryPath).toPath())));
		// The shadow records the paths passed to the media scanner, and the saved file must be
		// among them.
		assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(galleryPath));

		activity.findViewById(R.id.cancel_button).performClick();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void savingWithNoComposedMovieFails() {
		// With no composed video there is nothing to copy, so the failure toast is expected.
		composedVideo.delete();
		ShareMovieDialogActivity activity = Robolectric.setupActivity(ShareMovieDialogActivity.class);
		activity.findViewById(R.id.save_to_gallery_button).performClick();
		assertEquals(activity.getString(R.string.share_movie_save_to_gallery_failure), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void aCancelledFacebookLoginFailsAndCloses() throws Exception {
		// A cancelled login carries no token or name; the dialog still closes and shows the
		// failure toast.
		ShareMovieDialogActivity activity = shareOnFacebook(Activity.RESULT_CANCELED, null, null);
		assertEquals(activity.getString(R.string.share_movie_facebook_failure), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void aGraphErrorFailsAndCloses() throws Exception {
		// The login succeeds but the video is gone, so the failure comes after login.
		composedVideo.delete();
		ShareMovieDialogActivity activity = shareOnFacebook(Activity.RESULT_OK, "token-of-an-empty-upload", "Sam Roe");
		assertEquals(activity.getString(R.string.share_movie_facebook_failure), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void aKeptSessionSharesWithoutANewLogin() throws Exception {
		// The first share logs in; the second dialog relies on the session it leaves.
		shareOnFacebook(Activity.RESULT_OK, "kept-token", "Kim Poe");

		ShareMovieDialogActivity again = Robolectric.setupActivity(ShareMovieDialogActivity.class);
		again.findViewById(R.id.facebook_button).performClick();
		// No started activity means no login screen was opened again.
		assertNull(shadowOf(again).getNextStartedActivity());
		assertTrue(VideoProcessingTest.idleUntil(again::isFinishing));
		assertEquals(again.getString(R.string.share_movie_facebook_success), ShadowToast.getTextOfLatestToast());
	}
}
