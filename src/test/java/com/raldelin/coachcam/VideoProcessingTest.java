/*
 * Tests the processing screen and the service that composes the video with ffmpeg. composition
 * stores a composition with effect 2, 720x480 and a chosen start, over a real 7 s recording or a
 * missing file. startProcessing builds the service and registers its binder, so the screen's
 * bindService connects to it. idleUntil polls the main looper while the work runs, and
 * ShareMovieTest uses it too. ffprobe and ffmpeg volumedetect then measure the output's length and
 * the loudness of its end. The tests cover success with its notification and preview, client
 * registration messages, failure and cancel.
 */
package com.raldelin.coachcam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;

import com.raldelin.coachcam.application.CoachCamApplication;
import com.raldelin.coachcam.sdcard.SDCardUtils;
import com.raldelin.coachcam.video.VideoCompositionInfo;
import com.raldelin.coachcam.video.VideoProcessingService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** The processing screen binds the service, which composes the video with ffmpeg. */
@RunWith(RobolectricTestRunner.class)
public class VideoProcessingTest {

	/** Keeps a composition of a 7 s recorded video (or of a missing one) with the effect starting at startMillis. */
	static void composition(int startMillis, boolean recorded) throws Exception {
		// Choosing an effect first stores a new composition for the fields below.
		TestVideos.chooseEffect(2);
		File video = new File(SDCardUtils.getRecordedVideoPath());
		// The old recording is removed, so a missing file is what makes the failure test fail.
		video.delete();
		if (recorded) {
			TestVideos.make(video, 7);
		}
		// The old output is removed, so length and cancel checks see only this run's file.
		new File(SDCardUtils.getTempProcessedVideoPath()).delete();
		VideoCompositionInfo info = ((CoachCamApplication) RuntimeEnvironment.getApplication()).getVideoCompositionInfo();
		info.setVideoPath(video.getPath());
		info.setVideoEffectPositionInMillis(startMillis);
		info.setVideoWidth(720);
		info.setVideoHeight(480);
		// Called after the fields are set, as the other tests do after editing the composition.
		info.notifyStateChange();
	}

	/** Opens the processing screen; the system binds it to the service, as the test plays it. */
	static VideoProcessingActivity startProcessing() {
		Application application = RuntimeEnvironment.getApplication();
		VideoProcessingService service = Robolectric.buildService(VideoProcessingService.class).create().get();
		// Without this binding, the screen's bindService would not reach the built service.
		shadowOf(application).setComponentNameAndServiceForBindService(new ComponentName(application, VideoProcessingService.class),
				service.onBind(new Intent(application, VideoProcessingService.class)));
		return Robolectric.setupActivity(VideoProcessingActivity.class);
	}

	static boolean idleUntil(BooleanSupplier condition) throws InterruptedException {
		// Up to 1200 rounds of 50 ms, about 60 s; the last check is returned so the caller asserts
		// it.
		for (int i = 0; i < 1200 && !condition.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}
		return condition.getAsBoolean();
	}

	static double durationSeconds(File video) throws Exception {
		// csv=p=0 prints the bare duration, so parseDouble reads it directly and throws if nothing
		// was printed.
		Process process = new ProcessBuilder("ffprobe", "-v", "error", "-show_entries", "format=duration", "-of", "csv=p=0", video.getPath()).start();
		String output = new String(process.getInputStream().readAllBytes()).trim();
		process.waitFor();
		return Double.parseDouble(output);
	}

	/** ffmpeg's volumedetect mean volume, in dB, of the video's last seconds. */
	static double meanVolumeOfTheEnd(File video, int seconds) throws Exception {
		// -sseof reads only the last seconds, the output is discarded, and stderr is merged so the
		// volumedetect report is captured.
		Process process = new ProcessBuilder("ffmpeg", "-nostdin", "-sseof", "-" + seconds, "-i", video.getPath(), "-af", "volumedetect", "-f", "null", "-")
				.redirectErrorStream(true).start();
		String output = new String(process.getInputStream().readAllBytes());
		process.waitFor();
		Matcher mean = Pattern.compile("mean_volume: (-?[0-9.]+) dB").matcher(output);
		// On no match, the whole ffmpeg output becomes the failure message.
		assertTrue(output, mean.find());
		return Double.parseDouble(mean.group(1));
	}

	@Test
	public void composesTheVideoWithTheEffectAt2sAndOpensThePreview() throws Exception {
		composition(2000, true);
		VideoProcessingActivity activity = startProcessing();

		assertTrue(idleUntil(activity::isFinishing));

		assertEquals(VideoPreviewActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		// A 2 s start plus 5.3 s gives 7.3 s, within 0.3 s.
		assertEquals(2 + 5.3, durationSeconds(new File(SDCardUtils.getTempProcessedVideoPath())), 0.3);
		// A mean above -50 dB over the last 5 s shows that sound is present there.
		assertTrue("the recording's sound is kept under the effect", meanVolumeOfTheEnd(new File(SDCardUtils.getTempProcessedVideoPath()), 5) > -50);
		NotificationManager notifications = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification done = shadowOf(notifications).getNotification(R.string.video_processing_service_success_msg);
		assertNotNull(done);
		// Opening the notification's saved intent creates a NotificationActivity that finishes
		// right away.
		assertTrue(Robolectric.buildActivity(NotificationActivity.class, shadowOf(done.contentIntent).getSavedIntent()).create().get().isFinishing());
		assertTrue(ShadowLog.getLogsForTag("FlurryAgent").stream().anyMatch(log -> log.msg.equals("Event: Video_Processed")));
		assertTrue(((CoachCamApplication) activity.getApplication()).getVideoCompositionInfo().getFinalVideoPath().startsWith(SDCardUtils.COORS_LIGHT_FINAL_VIDEOS_PATH));
	}

	@Test
	public void eachRegisteredClientIsToldOfEachRegistration() throws Exception {
		Application application = RuntimeEnvironment.getApplication();
		VideoProcessingService service = Robolectric.buildService(VideoProcessingService.class).create().get();
		// Messages go straight to the service's binder, with no screen involved.
		Messenger toService = new Messenger(service.onBind(new Intent(application, VideoProcessingService.class)));
		List<Integer> first = new ArrayList<>();
		List<Integer> second = new ArrayList<>();
		for (List<Integer> received : List.of(first, second)) {
			Message register = Message.obtain(null, VideoProcessingService.MSG_REGISTER_CLIENT);
			// Each client records the what of every reply on the main looper.
			register.replyTo = new Messenger(new Handler(Looper.getMainLooper(), message -> received.add(message.what)));
			toService.send(register);
			shadowOf(Looper.getMainLooper()).idle();
		}
		// The first client hears of its own registration and of the second one's.
		assertEquals(List.of(VideoProcessingService.MSG_NOTIFY_CLIENT_REGISTERED, VideoProcessingService.MSG_NOTIFY_CLIENT_REGISTERED), first);
		assertEquals(List.of(VideoProcessingService.MSG_NOTIFY_CLIENT_REGISTERED), second);
	}

	@Test
	public void aFailingCompositionShowsTheFailureAndCloses() throws Exception {
		composition(2000, false);
		VideoProcessingActivity activity = startProcessing();

		assertTrue(idleUntil(activity::isFinishing));

		assertEquals(activity.getString(R.string.video_processing_service_failure_msg), ShadowToast.getTextOfLatestToast());
		// On failure a toast is shown and no preview is started.
		assertNull(shadowOf(activity).getNextStartedActivity());
	}

	@Test
	public void cancelStopsTheComposition() throws Exception {
		composition(0, true);
		VideoProcessingActivity activity = startProcessing();
		NotificationManager notifications = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
		// Waits until the started notification shows that composing is under way before
		// cancelling.
		assertTrue(idleUntil(() -> shadowOf(notifications).getNotification(R.string.video_processing_service_started_msg) != null));

		activity.findViewById(R.id.cancel_button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(activity.isFinishing());
		// The sleep gives the stopped work time to end before checking that it left no output, no
		// preview and no started notification.
		Thread.sleep(3000);
		shadowOf(Looper.getMainLooper()).idle();

		assertNull(shadowOf(activity).getNextStartedActivity());
		assertFalse(new File(SDCardUtils.getTempProcessedVideoPath()).exists());
		assertNull(shadowOf(notifications).getNotification(R.string.video_processing_service_started_msg));
	}
}
