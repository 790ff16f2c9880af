package com.raldelin.coachcam.video;

import java.util.Locale;

public class VideoUtils {

	/**
	 * The time as ffmpeg reads -t and -ss: 65300 gives 00:01:05.300.
	 */
	public static String getTimePositionAsString(int millis) {
		int seconds = millis / 1000;
		// Hours do not wrap: 90000000 gives 25:00:00.000.
		return String.format(Locale.US, "%02d:%02d:%02d.%03d", seconds / 3600, (seconds / 60) % 60, seconds % 60, millis % 1000);
	}
}
