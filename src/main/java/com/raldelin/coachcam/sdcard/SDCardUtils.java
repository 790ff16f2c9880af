package com.raldelin.coachcam.sdcard;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;

import com.raldelin.coachcam.util.FileMover;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * This class wraps all interactions between the app and the SD card.
 * 
 */
public class SDCardUtils {

	private static final String MEDIA_SCANNER_NOMEDIA_ASSETS_FOLDER = "media_scanner/nomedia";

	/**
	 * Built once when the class loads, from the external storage root at that time.
	 */
	public static final String TEMP_FILES_PATH = String.format("%s/%s/%s", Environment.getExternalStorageDirectory().getPath(), "com.raldelin.coachcam", "tmp");

	public static final String PROCESSED_TEMP_VIDEO_NAME = "coorsLightColdFX_video.mp4";
	public static final String PROCESSED_VIDEO_NAME_FORMAT = "%s/coorsLightColdFX%s"; // Followed by .mp4

	public static final String RECORDED_VIDEO_NAME = "original_video.mp4";

	public static final String COORS_LIGHT_FINAL_VIDEOS_PATH = String.format("%s/%s", Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES).getPath(), "Coors Light Cold FX Videos");

	private Context context;

	public SDCardUtils(Context context) {
		this.context = context;
		new File(TEMP_FILES_PATH).mkdirs();
	}

	public static String getRecordedVideoPath() {
		return TEMP_FILES_PATH + "/" + SDCardUtils.RECORDED_VIDEO_NAME;
	}

	public static String getTempProcessedVideoPath() {
		return TEMP_FILES_PATH + "/" + SDCardUtils.PROCESSED_TEMP_VIDEO_NAME;
	}

	public static String getGalleryMovieFilePath() {
		// Uses "HH", a 24-hour clock, so a morning and an evening video get different names.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss");
		String formattedCurrentDate = sdf.format(new Date());
		// Example: at 3:04:05 PM on a given day this yields ".../Coors Light Cold FX
		// Videos/coorsLightColdFX2011-05-06_15-04-05.mp4" for that date.
		String galleryMovieFilePath = String.format(PROCESSED_VIDEO_NAME_FORMAT + ".mp4", COORS_LIGHT_FINAL_VIDEOS_PATH, formattedCurrentDate);
		return galleryMovieFilePath;
	}

	/**
	 * By default every file in an Android folder will be scanned by the Media
	 * Scanner service so when the user scroll the Gallery, every processed
	 * video will be shown from the movie gallery. This method adds a simple
	 * empty file to the TEMP_FILES_PATH to avoid media scanner indexing.
	 * 
	 * @throws IOException
	 */
	public void hideTempDirFromMediaScanner() throws IOException {
		// Copies only when absent, so repeated calls do not rewrite the marker file.
		File destFile = new File(TEMP_FILES_PATH + "/.nomedia");
		if (!destFile.exists()) {
			InputStream assetFileInputStream = context.getAssets().open(MEDIA_SCANNER_NOMEDIA_ASSETS_FOLDER);
			FileMover fm = new FileMover(assetFileInputStream, destFile.getPath());
			try {
				fm.moveIt();
			} finally {
				assetFileInputStream.close();
			}
		}
	}

	/**
	 * If a file already exists at movieFilePath nothing is copied, so an older video with the same
	 * name stays in place.
	 */
	public void saveMovieIntoGallery(String movieFilePath) throws IOException {
		File movieFile = new File(movieFilePath);
		if (!movieFile.exists()) {
			createCoorsLightFinalVideosDirectory();
			// Always copies the fixed processed temp video, not a path passed in.
			File originalFile = new File(TEMP_FILES_PATH, PROCESSED_TEMP_VIDEO_NAME);
			FileInputStream originalFileInputStream = null;
			try {
				originalFileInputStream = new FileInputStream(originalFile);
				FileMover fileMover = new FileMover(originalFileInputStream, movieFilePath);
				fileMover.moveIt();
				// Scanning makes the new file show up in the gallery; it runs only after the copy
				// returned without an exception.
				scanCoorsLightFinalVideoFile(movieFilePath);
			} finally {
				try {
					if (originalFileInputStream != null) {
						originalFileInputStream.close();
					}
				} catch (IOException ignore) {
				}
			}
		}
	}

	private void createCoorsLightFinalVideosDirectory() {
		File path = new File(COORS_LIGHT_FINAL_VIDEOS_PATH);
		if (!path.exists()) {
			path.mkdirs();
		}
	}

	private void scanCoorsLightFinalVideoFile(String filePath) {
		MediaScannerConnection.scanFile(context, new String[] { filePath }, null, new MediaScannerConnection.OnScanCompletedListener() {

			@Override
			public void onScanCompleted(final String path, final Uri uri) {
				Log.d("CCCA", "Media scanner has just scanned file " + path);
			}
		});
	}

}
