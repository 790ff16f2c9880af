/*
 * Tests the path from choosing an effect to the stored composition, using Robolectric screens.
 * Every test starts with TestVideos.chooseEffect, which stores a new composition that the
 * get-ready, record and timing screens then read. recordScreen registers a back camera and a
 * high-quality profile before opening the recorder. timingScreen feeds the timing screen a shadow
 * player of a chosen duration. dragAndContinue moves the effect box and returns what continue
 * stored. started reads the next launched screen, so each call consumes one started intent.
 */
package com.raldelin.coachcam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.VideoView;

import com.raldelin.coachcam.application.AppState;
import com.raldelin.coachcam.application.CoachCamApplication;
import com.raldelin.coachcam.sdcard.SDCardUtils;
import com.raldelin.coachcam.video.VideoCompositionInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCamcorderProfile;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileInputStream;
import java.io.ObjectInputStream;
import java.nio.file.Files;
import java.util.Arrays;

/** Choose an effect, get ready, record, and time the effect. */
@RunWith(RobolectricTestRunner.class)
public class VideoPathTest {

	/**
	 * Returns null when nothing was started, which lets tests assert that no screen opened.
	 */
	private static String started(Activity activity) {
		Intent intent = shadowOf(activity).getNextStartedActivity();
		return intent == null ? null : intent.getComponent().getClassName();
	}

	private static CoachCamApplication application() {
		return (CoachCamApplication) RuntimeEnvironment.getApplication();
	}

	@Test
	public void choosingAnEffectKeepsANewCompositionAndOpensGetReady() throws Exception {
		assertEquals(GetReadyToRecordActivity.class.getName(), TestVideos.chooseEffect(2).getComponent().getClassName());
		// Reads the state back from APP_STATE_FILE in the files dir with Java deserialization, so
		// it checks the state that was persisted, not only the copy in memory.
		try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(new File(application().getFilesDir(), "APP_STATE_FILE")))) {
			assertEquals("Fly Over", ((AppState) in.readObject()).getVideoCompositionInfo().getVideoEffect().getName());
		}
	}

	@Test
	public void getReadyShowsTheEffectsTipAndStartOpensRecording() {
		TestVideos.chooseEffect(3);
		GetReadyToRecordActivity activity = Robolectric.setupActivity(GetReadyToRecordActivity.class);

		ImageView tip = (ImageView) activity.findViewById(R.id.pre_record_tip_image_view);
		// getCreatedFromResId names the drawable resource the tip was loaded from; effect 3
		// expects the frostbite tip.
		assertEquals(R.drawable.pre_record_frostbite_tip, shadowOf(tip.getDrawable()).getCreatedFromResId());
		activity.findViewById(R.id.start_text_view).performClick();
		assertEquals(VideoRecordActivity.class.getName(), started(activity));
		// Start both opens recording and finishes this screen.
		assertTrue(activity.isFinishing());
	}

	/** Opens the recording screen with a back camera and its high quality profile. */
	private static ActivityController<VideoRecordActivity> recordScreen() {
		TestVideos.chooseEffect(0);
		// Removes any earlier recording, so the final byte comparison can't pass on a file left
		// behind.
		new File(SDCardUtils.getRecordedVideoPath()).delete();
		Camera.CameraInfo backCamera = new Camera.CameraInfo();
		backCamera.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
		// Registers camera 0 as facing back.
		ShadowCamera.addCameraInfo(0, backCamera);
		// Profile for camera 0: MPEG-4 with H.264 at 2,000,000 bps, 24 fps, 720x480, and AAC at
		// 64,000 bps, 44,100 Hz, 2 channels.
		ShadowCamcorderProfile.addProfile(0, CamcorderProfile.QUALITY_HIGH,
				ShadowCamcorderProfile.createProfile(0, CamcorderProfile.QUALITY_HIGH, MediaRecorder.OutputFormat.MPEG_4, MediaRecorder.VideoEncoder.H264,
						2000000, 24, 720, 480, MediaRecorder.AudioEncoder.AAC, 64000, 44100, 2));
		// The controller is returned, not the activity, so a test can pause and resume the screen.
		return Robolectric.buildActivity(VideoRecordActivity.class).setup();
	}

	@Test
	public void recordingFallsBackToTheSystemCameraWhoseClipOpensTiming() throws Exception {
		VideoRecordActivity activity = recordScreen().get();
		View record = activity.findViewById(R.id.record_video_btn);

		// Two immediate taps start and stop a recording at once, so it is too short and no screen
		// follows.
		record.performClick();
		record.performClick();
		assertEquals(activity.getString(R.string.video_record_video_too_short_message), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(activity).getNextStartedActivity());

		// More than 6 s of real time passes, and the next tap starts the system video capture
		// instead.
		Thread.sleep(6100);
		record.performClick();
		Intent capture = shadowOf(activity).getNextStartedActivity();
		// The provider is set up before the capture result, so the returned content Uris resolve.
		TestMediaProvider.setUp();
		assertEquals(MediaStore.ACTION_VIDEO_CAPTURE, capture.getAction());

		File shortClip = TestVideos.make(new File(activity.getCacheDir(), "short.mp4"), 1);
		// The clip reports a DURATION of 4000 ms and is rejected with the same too-short toast.
		shadowOf(activity).receiveResult(capture, Activity.RESULT_OK, new Intent().setData(TestMediaProvider.add(shortClip, MediaStore.Video.VideoColumns.DURATION, 4000)));
		assertEquals(activity.getString(R.string.video_record_video_too_short_message), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(activity).getNextStartedActivity());

		File clip = TestVideos.make(new File(activity.getCacheDir(), "clip.mp4"), 2);
		// A clip reporting 7000 ms is accepted: the timing screen opens and the clip's bytes land
		// at the recorded video path.
		shadowOf(activity).receiveResult(capture, Activity.RESULT_OK, new Intent().setData(TestMediaProvider.add(clip, MediaStore.Video.VideoColumns.DURATION, 7000)));
		assertEquals(VideoEffectTimingActivity.class.getName(), started(activity));
		assertTrue(Arrays.equals(Files.readAllBytes(clip.toPath()),
				Files.readAllBytes(new File(SDCardUtils.getRecordedVideoPath()).toPath())));
	}

	@Test
	public void aRecordingCutOffByAPauseLeavesTheRecordingState() throws Exception {
		ActivityController<VideoRecordActivity> controller = recordScreen();
		ImageView record = (ImageView) controller.get().findViewById(R.id.record_video_btn);
		record.performClick();
		Thread.sleep(6100);
		// The recording is cut off by pausing the screen after 6.1 s; after resume, the button
		// shows the record drawable again.
		controller.pause().resume();
		assertEquals(R.drawable.record_video_btn, shadowOf(record.getDrawable()).getCreatedFromResId());

		// A tap after the cut starts a new recording (stop drawable) instead of closing the
		// screen.
		record.performClick();
		assertFalse(controller.get().isFinishing());
		assertEquals(R.drawable.stop_record_video_btn, shadowOf(record.getDrawable()).getCreatedFromResId());
	}

	/** Opens the timing screen on a recorded video of the given length, as the video view prepares it. */
	private static VideoEffectTimingActivity timingScreen(int durationMillis) throws Exception {
		// The real file is 1 s long, but the screen sees the shadow duration set below, so
		// durationMillis can differ from the file.
		String path = TestVideos.make(new File(SDCardUtils.getRecordedVideoPath()), 1).getPath();
		VideoEffectTimingActivity activity = Robolectric.setupActivity(VideoEffectTimingActivity.class);
		// Runs posted main-thread work so the screen is laid out before it is prepared.
		shadowOf(Looper.getMainLooper()).idle();
		// Registers the duration for this path with no preparation delay, so prepare returns at
		// once.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(durationMillis, 0));
		MediaPlayer player = new MediaPlayer();
		player.setDataSource(path);
		player.prepare();
		// The shadow player has no real frame size, so 720x480 is set on its fields; the test
		// expects these values in the composition.
		ReflectionHelpers.setField(shadowOf(player), "videoWidth", 720);
		ReflectionHelpers.setField(shadowOf(player), "videoHeight", 480);
		VideoView videoView = (VideoView) activity.findViewById(R.id.video_view);
		// Calls the view's prepared listener directly, standing in for the VideoView finishing
		// preparation.
		shadowOf(videoView).getOnPreparedListener().onPrepared(player);
		return activity;
	}

	/** Drags the effect box by dx pixels, releases it and taps continue; returns the stored composition. */
	private static VideoCompositionInfo dragAndContinue(VideoEffectTimingActivity activity, int dx) {
		View draggable = activity.findViewById(R.id.transparent_draggable_view);
		long down = SystemClock.uptimeMillis();
		// The down, move and up events share one down time, 20 ms apart; x moves from 10 to 10 +
		// dx while y stays at 10.
		draggable.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 10, 10, 0));
		draggable.dispatchTouchEvent(MotionEvent.obtain(down, down + 20, MotionEvent.ACTION_MOVE, 10 + dx, 10, 0));
		draggable.dispatchTouchEvent(MotionEvent.obtain(down, down + 40, MotionEvent.ACTION_UP, 10 + dx, 10, 0));
		activity.findViewById(R.id.continue_button).performClick();
		return application().getVideoCompositionInfo();
	}

	@Test
	public void draggingThePinSetsTheStartAndContinueStoresTheComposition() throws Exception {
		TestVideos.chooseEffect(1);
		VideoEffectTimingActivity activity = timingScreen(10000);
		int rulerWidth = activity.findViewById(R.id.slider_ruler).getWidth();
		// The ruler must be laid out wider than 100 px, so a fifth of it is a real drag.
		assertTrue(rulerWidth > 100);

		VideoCompositionInfo info = dragAndContinue(activity, rulerWidth / 5);

		// The start is expected at duration times dx over width: for a 500 px ruler, dx is 100 and
		// 10000 * 100 / 500 = 2000 ms. The 50 ms tolerance covers integer division.
		assertEquals(10000 * (rulerWidth / 5) / rulerWidth, info.getVideoEffectPositionInMillis(), 50);
		assertEquals(SDCardUtils.getRecordedVideoPath(), info.getVideoPath());
		assertEquals(720, info.getVideoWidth());
		assertEquals(480, info.getVideoHeight());
		assertEquals(VideoProcessingActivity.class.getName(), started(activity));
		// The pin's left margin follows the drag exactly.
		assertEquals(rulerWidth / 5, ((RelativeLayout.LayoutParams) activity.findViewById(R.id.slider_pin).getLayoutParams()).leftMargin);
	}

	@Test
	public void continueBeforeTheVideoIsPreparedStaysOnTheScreen() {
		TestVideos.chooseEffect(1);
		VideoEffectTimingActivity activity = Robolectric.setupActivity(VideoEffectTimingActivity.class);
		activity.findViewById(R.id.continue_button).performClick();
		// Without a prepared video, continue opens nothing.
		assertNull(started(activity));
	}

	@Test
	public void startUnder200MillisSnapsToZeroAndTheRightEndLeavesTheEffectsLength() throws Exception {
		TestVideos.chooseEffect(1);
		VideoEffectTimingActivity activity = timingScreen(10000);

		// A 4 px drag maps to a small start, for example 80 ms on a 500 px ruler, and 0 is
		// expected.
		assertEquals(0, dragAndContinue(activity, 4).getVideoEffectPositionInMillis());
		// A 10000 px drag overshoots the ruler, and the start is expected at 10000 - 5300 = 4700
		// ms. The second drag acts on the same screen after the first.
		assertEquals(10000 - 5300, dragAndContinue(activity, 10000).getVideoEffectPositionInMillis());
	}
}
