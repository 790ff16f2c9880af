package com.raldelin.coachcam;

import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.os.Looper;
import android.provider.MediaStore;
import android.widget.Gallery;

import org.robolectric.Robolectric;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.HashMap;
import java.util.Map;

/** Test helpers for the video path: recorded videos made with ffmpeg, and the system camera's clips. */
public class TestVideos {

	/** Writes a 720x480 video with a tone, seconds long, with the machine's ffmpeg. */
	public static File make(File file, double seconds) throws Exception {
		file.getParentFile().mkdirs();
		Process process = new ProcessBuilder("ffmpeg", "-nostdin", "-loglevel", "error", "-y",
				"-f", "lavfi", "-i", "testsrc=size=720x480:rate=24", "-f", "lavfi", "-i", "sine=frequency=440",
				"-t", String.valueOf(seconds), "-c:v", "mpeg4", "-c:a", "aac", "-shortest", file.getPath())
				.redirectErrorStream(true).start();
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
		shadowOf(Looper.getMainLooper()).idle();
		gallery.findViewById(R.id.continue_button).performClick();
		return shadowOf(gallery).getNextStartedActivity();
	}

	/** The system camera's clips, served as its content provider does: the DURATION column and the file. */
	public static class CapturedVideoProvider extends ContentProvider {
		public static final String AUTHORITY = "camera.videos";
		private static final Map<String, Object[]> clips = new HashMap<String, Object[]>();

		public static Uri add(File file, int durationMillis) {
			Uri uri = Uri.parse("content://" + AUTHORITY + "/video/" + clips.size());
			clips.put(uri.toString(), new Object[] { file, durationMillis });
			return uri;
		}

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
			MatrixCursor cursor = new MatrixCursor(new String[] { MediaStore.Video.VideoColumns.DURATION });
			cursor.addRow(new Object[] { clips.get(uri.toString())[1] });
			return cursor;
		}

		@Override
		public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
			return ParcelFileDescriptor.open((File) clips.get(uri.toString())[0], ParcelFileDescriptor.MODE_READ_ONLY);
		}

		@Override
		public String getType(Uri uri) {
			return "video/mp4";
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] selectionArgs) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
			return 0;
		}
	}
}
