/*
 * Each test builds ffmpeg argument lists from a composition of the recorded video with the
 * fly_over effect, then checks chosen values in them. The shared helper fixes the video path and
 * effect and varies only the frame size and the effect start. `after()` reads the value that
 * follows an option flag. The last test runs real shell commands through CommandRunner.
 */
package com.raldelin.coachcam.commandline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.raldelin.coachcam.commandline.ffmpeg.FFMPEGCommandBuilder;
import com.raldelin.coachcam.sdcard.SDCardUtils;
import com.raldelin.coachcam.video.VideoCompositionInfo;
import com.raldelin.coachcam.video.VideoEffect;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;

/** The ffmpeg command rules the composition rests on, and the runner's failure on a nonzero exit. */
@RunWith(RobolectricTestRunner.class)
public class CommandRulesTest {

	private static FFMPEGCommandBuilder builder(int width, int height, int effectStartMillis) {
		VideoEffect effect = new VideoEffect();
		effect.setOverlayMoviePath("effects/fly_over");
		VideoCompositionInfo info = new VideoCompositionInfo();
		info.setVideoEffect(effect);
		info.setVideoPath(SDCardUtils.getRecordedVideoPath());
		info.setVideoWidth(width);
		info.setVideoHeight(height);
		info.setVideoEffectPositionInMillis(effectStartMillis);
		return new FFMPEGCommandBuilder(info);
	}

	private static String after(List<String> args, String option) {
		// indexOf gives -1 for a missing option, so the lookup then returns the first argument
		// (index 0) instead of failing outright.
		return args.get(args.indexOf(option) + 1);
	}

	@Test
	public void landscapeIsScaledToTheHeightAndPortraitToTheWidth() {
		// 1280x720 is wider than tall, so the filter fixes the height at 480 and leaves the width
		// to ffmpeg (-1). 480x640 is taller, so the width is fixed at 720 instead.
		assertTrue(after(builder(1280, 720, 2000).buildCommandArgsForExtractingTempVideoPart2(), "-vf").contains("scale=-1:480"));
		assertTrue(after(builder(480, 640, 2000).buildCommandArgsForExtractingTempVideoPart2(), "-vf").contains("scale=720:-1"));
	}

	@Test
	public void theEffectAtZeroIsAppliedInOnePassToTheFinalVideo() {
		// With the effect at 0 ms there is no part before it, so the effect command must write
		// straight to the processed path.
		List<String> args = builder(720, 480, 0).buildCommandArgsForApplyingEffect();
		assertEquals(SDCardUtils.getTempProcessedVideoPath(), args.get(args.size() - 1));
		assertEquals("mpeg4", after(args, "-c:v"));
		// The same 5.3 s duration is expected here and for part 2 at 2500 ms, so it does not
		// follow the effect start.
		assertEquals("00:00:05.300", after(args, "-t"));
	}

	@Test
	public void aLaterEffectSplitsThePartsAndJoinsThem() {
		FFMPEGCommandBuilder builder = builder(720, 480, 2500);
		List<String> part1 = builder.buildCommandArgsForExtractingTempVideoPart1();
		List<String> part2 = builder.buildCommandArgsForExtractingTempVideoPart2();
		List<String> effect = builder.buildCommandArgsForApplyingEffect();
		List<String> join = builder.buildCommandArgsForConcatenatingTempVideoFiles();

		// 2500 ms is formatted as 00:00:02.500. Part 1 lasts until the effect start, and part 2
		// seeks to that same point.
		assertEquals("00:00:02.500", after(part1, "-t"));
		assertEquals("00:00:02.500", after(part2, "-ss"));
		assertEquals("00:00:05.300", after(part2, "-t"));
		assertTrue(part1.get(part1.size() - 1).endsWith("/original_video_1.tmp"));
		assertTrue(effect.get(effect.size() - 1).endsWith("/original_video_3.tmp"));
		// The expected string must match the builder's exactly, including the doubled slash after
		// TEMP_FILES_PATH. Files _1 (before the effect) and _3 (effect output) are joined in that
		// order.
		assertEquals("concat:" + SDCardUtils.TEMP_FILES_PATH + "//original_video_1.tmp|" + SDCardUtils.TEMP_FILES_PATH + "//original_video_3.tmp", after(join, "-i"));
		assertEquals(SDCardUtils.getTempProcessedVideoPath(), join.get(join.size() - 1));
	}

	@Test
	public void aNonzeroExitFails() {
		CommandRunner runner = new CommandRunner();
		// The same runner is reused. The exit-0 command must return normally, and the second
		// command exits with 3, which must raise a RuntimeException carrying a nonempty message.
		runner.setCommand(Arrays.asList("sh", "-c", "exit 0"));
		runner.run();
		runner.setCommand(Arrays.asList("sh", "-c", "echo failing; exit 3"));
		try {
			runner.run();
			fail();
		} catch (RuntimeException expected) {
			assertFalse(expected.getMessage().isEmpty());
		}
	}
}
