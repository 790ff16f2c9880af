package com.raldelin.coachcam.video;

import android.content.Context;
import android.util.Log;

import com.raldelin.coachcam.commandline.ffmpeg.FFMPEGCommandBuilder;
import com.raldelin.coachcam.commandline.ffmpeg.FFMPEGCommandRunner;
import com.raldelin.coachcam.sdcard.SDCardUtils;
import com.raldelin.coachcam.util.FileMover;

import java.io.IOException;
import java.util.List;

/**
 * This class composes (process) a video by sending several calls to the FFMPEG
 * tool to achieve the transition effect over the recorded video.
 * 
 */
public class FFMPEGVideoComposer {

	private VideoCompositionInfo videoCompositionInfo;
	private FFMPEGCommandBuilder ffmpegCommandBuilder;
	private FFMPEGCommandRunner ffmpegCommandRunner;
	/**
	 * Guards against overlapping compose() calls; cleared in the finally block whatever the
	 * outcome.
	 */
	private boolean processing;
	private volatile boolean cancelledByTheUser;
	private Context context;

	public FFMPEGVideoComposer(Context context) {
		this.context = context;
		ffmpegCommandRunner = new FFMPEGCommandRunner(this.context);
	}

	public void setVideoCompositionInfo(VideoCompositionInfo videoCompositionInfo) {
		this.videoCompositionInfo = videoCompositionInfo;
		this.ffmpegCommandBuilder = new FFMPEGCommandBuilder(this.videoCompositionInfo);
	}

	/**
	 * @return true if the composition (processing) is currently running.
	 */
	public boolean isProcessing() {
		return processing;
	}

	/**
	 * Cancels the video composition (processing).
	 */
	public void cancelComposition() {
		// The flag is set before the kill so the exception raised by the killed process is
		// recognised as a cancel and swallowed.
		this.cancelledByTheUser = true;
		this.ffmpegCommandRunner.killCurrentRunningProcess();
	}

	public boolean isCancelledByTheUser() {
		return cancelledByTheUser;
	}

	/**
	 * Performs video composition (processing). This method executes the
	 * following steps:
	 * 
	 * 1) Copy the video effect assets to the SD card.
	 * 
	 * 2) If a start time > 0 is set then the video is split with the goal of
	 * adding the transition effect to the second half.
	 * 
	 * 3) Apply the transition effect to the splitted video using FFMPEG.
	 * 
	 * 4) If a start time > 0 is set then output videos from step 3 are
	 * concatenated (using FFMPEG), else the output video from step 3 is the
	 * final video.
	 */
	public synchronized void compose() {
		if(processing) {
			Log.i("CCCA", "**** compose: Already processing. Doing nothing."); 
			return;
		}
		processing = true;
		// A new run clears any earlier cancel, so the check just below only sees a cancel that
		// arrives from another thread.
		cancelledByTheUser = false;
		try {
			if (cancelledByTheUser) {
				return;
			}

			String effectPath = videoCompositionInfo.getVideoEffect().getOverlayMoviePath();
			// The effect assets are copied under the temp folder at the same relative path the
			// asset folder uses.
			FileMover.copyAssetsToDevice(this.context, effectPath, SDCardUtils.TEMP_FILES_PATH + "/" + effectPath);

			if (cancelledByTheUser) {
				return;
			}

			long startTime = System.currentTimeMillis();
			// A position of 0 or below means the effect starts at the beginning, so only part 2 is
			// produced and no concatenation is needed.
			if (videoCompositionInfo.getVideoEffectPositionInMillis() > 0) {
				splitVideo();
			} else {
				generateVideoWhereEffectApplies();
			}

			if (cancelledByTheUser) {
				return;
			}

			// Must run after the part-2 extraction, whose output it applies the effect to.
			List<String> applyingEffectCommandArgs = ffmpegCommandBuilder.buildCommandArgsForApplyingEffect();
			ffmpegCommandRunner.setFfmpegCommandArgs(applyingEffectCommandArgs);
			ffmpegCommandRunner.run();

			if (cancelledByTheUser) {
				return;
			}

			if (videoCompositionInfo.getVideoEffectPositionInMillis() > 0) {
				List<String> concatenateTempVideoFilesCommandArgs = ffmpegCommandBuilder.buildCommandArgsForConcatenatingTempVideoFiles();
				ffmpegCommandRunner.setFfmpegCommandArgs(concatenateTempVideoFilesCommandArgs);
				ffmpegCommandRunner.run();
			}

			Log.i("CCCA", "Execution time: " + VideoUtils.getTimePositionAsString((int) (System.currentTimeMillis() - startTime)));
		} catch (RuntimeException e) {
			// Failures caused by killing the running process on cancel are swallowed
			if (!cancelledByTheUser) {
				Log.e("CCCA", e.toString());
				throw e;
			}
		} catch (IOException e) {
			Log.e("CCCA", e.toString());
			// I/O failures are always rethrown unchecked, even after a cancel.
			throw new RuntimeException(e);
		} finally {
			processing = false;
		}
	}

	/**
	 * Splits video into 2 parts using FFMPEG. The first part is a video without
	 * the transition effect applied (start of the video) and the second one is
	 * the one where the transition effect is going to be applied.
	 */
	private void splitVideo() {
		// Part 1 is produced before part 2; a cancel in between skips part 2.
		generateVideoBeforeEffectBegins();
		if (cancelledByTheUser) {
			return;
		}
		generateVideoWhereEffectApplies();
	}

	private void generateVideoWhereEffectApplies() {
		List<String> tempVideoPart2CommandArgs = ffmpegCommandBuilder.buildCommandArgsForExtractingTempVideoPart2();
		ffmpegCommandRunner.setFfmpegCommandArgs(tempVideoPart2CommandArgs);
		ffmpegCommandRunner.run();
	}

	private void generateVideoBeforeEffectBegins() {
		List<String> tempVideoPart1CommandArgs = ffmpegCommandBuilder.buildCommandArgsForExtractingTempVideoPart1();
		ffmpegCommandRunner.setFfmpegCommandArgs(tempVideoPart1CommandArgs);
		ffmpegCommandRunner.run();
	}

}
