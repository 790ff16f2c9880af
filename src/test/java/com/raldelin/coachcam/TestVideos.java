package com.raldelin.coachcam;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.Gallery;

import org.robolectric.Robolectric;

import java.io.File;

/** Test helpers for the video path: videos made with ffmpeg, and the choice of an effect. */
public class TestVideos {

	/** Writes a 720x480 video with a 48 kHz tone (as a phone records), seconds long, with the machine's ffmpeg. */
	public static File make(File file, double seconds) throws Exception {
		// ffmpeg does not create missing directories.
		file.getParentFile().mkdirs();
		// -y overwrites an earlier file and -nostdin keeps ffmpeg from reading the terminal.
		// -shortest ends the file with the shorter stream.
		Process process = new ProcessBuilder("ffmpeg", "-nostdin", "-loglevel", "error", "-y",
				"-f", "lavfi", "-i", "testsrc=size=720x480:rate=24", "-f", "lavfi", "-i", "sine=frequency=440:sample_rate=48000",
				"-t", String.valueOf(seconds), "-c:v", "mpeg4", "-c:a", "aac", "-shortest", file.getPath())
				.redirectErrorStream(true).start();
		// All output is read before waitFor, so a full pipe cannot block ffmpeg. Because stderr is
		// merged in, the exception carries ffmpeg's errors.
		String output = new String(process.getInputStream().readAllBytes());
		if (process.waitFor() != 0) {
			throw new IllegalStateException(output);
		}
		return file;
	}

	/** Selects the effect at the given gallery position and taps continue, as a user does; returns the screen it opens. */
	public static Intent chooseEffect(int position) {
		VideoEffectGalleryActivity gallery = Robolectric.setupActivity(VideoEffectGalleryActivity.class);
		((Gallery) gallery.findViewById(R.id.gallery)).setSelection(position);
		// Idling runs the gallery's selection callback before continue is tapped.
		shadowOf(Looper.getMainLooper()).idle();
		gallery.findViewById(R.id.continue_button).performClick();
		return shadowOf(gallery).getNextStartedActivity();
	}
}
