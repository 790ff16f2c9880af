/*
 * Tests the preview screen in one pass. It checks that the video view plays the temporary
 * processed video and hands the view a prepared shadow player of 7300 ms. It then drives touches,
 * the play button and completion, and watches the share button appear and hide. It also checks the
 * viewed event in the log and that confirming the share warning opens the share dialog.
 */
package com.raldelin.coachcam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.media.MediaPlayer;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.VideoView;

import com.raldelin.coachcam.sdcard.SDCardUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** The preview plays the composed video, a tap toggles play and pause, and share opens the dialog. */
@RunWith(RobolectricTestRunner.class)
public class VideoPreviewTest {

	@Test
	public void tapTogglesPlaybackTheEndShowsTheButtonsAndShareOpensTheDialog() throws Exception {
		VideoPreviewActivity activity = Robolectric.setupActivity(VideoPreviewActivity.class);
		VideoView videoView = (VideoView) activity.findViewById(R.id.video_view);
		// The view must point at the processed video before anything plays.
		assertEquals(SDCardUtils.getTempProcessedVideoPath(), shadowOf(videoView).getVideoPath());
		String path = SDCardUtils.getTempProcessedVideoPath();
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(7300, 0));
		MediaPlayer player = new MediaPlayer();
		player.setDataSource(path);
		player.prepare();
		// The prepared listener is called directly, because the shadow view does not prepare a
		// player by itself.
		shadowOf(videoView).getOnPreparedListener().onPrepared(player);
		View share = activity.findViewById(R.id.share_btn);

		long now = SystemClock.uptimeMillis();
		// The first touch starts playback and hides the share button.
		videoView.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0));
		assertTrue(videoView.isPlaying());
		assertEquals(View.GONE, share.getVisibility());
		// An identical second touch pauses, and the share button shows again.
		videoView.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0));
		assertEquals(View.VISIBLE, share.getVisibility());

		// The play button resumes playback and hides share again.
		activity.findViewById(R.id.play_btn).performClick();
		assertEquals(View.GONE, share.getVisibility());
		// Completion is fired by hand; it must show the buttons and log a Video_Viewed event.
		shadowOf(videoView).getOnCompletionListener().onCompletion(player);
		assertEquals(View.VISIBLE, share.getVisibility());
		assertTrue(ShadowLog.getLogsForTag("FlurryAgent").stream().anyMatch(log -> log.msg.equals("Event: Video_Viewed")));

		share.performClick();
		AlertDialog warning = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(activity.getString(R.string.share_warning_message), shadowOf(warning).getMessage().toString());
		// Confirming the warning only posts its work, so the main looper is idled before reading
		// the started activity.
		warning.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(ShareMovieDialogActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}
}
