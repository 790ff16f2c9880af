/*
 * Copies bytes from a caller-supplied input stream into a file at a destination path. The source
 * is not removed, and the caller stays responsible for closing the stream. copyAssetsToDevice
 * creates a device directory and copies each entry listed under an asset folder into it.
 */
package com.raldelin.coachcam.util;

import android.content.Context;
import android.content.res.AssetManager;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FileMover {
	InputStream inputStream;
	String destination;

	public FileMover(InputStream _inputStream, String _destination) {
		inputStream = _inputStream;
		destination = _destination;
	}

	public void moveIt() throws IOException {
		File destinationFile = new File(destination);
		OutputStream destinationOut = new BufferedOutputStream(new FileOutputStream(destinationFile), 8192);

		try {
			byte[] buf = new byte[1024];
			int numRead;
			// read returns -1 only at end of stream, so the loop copies until then; the
			// destination is flushed and closed even when a read or write fails.
			while ((numRead = inputStream.read(buf)) >= 0) {
				destinationOut.write(buf, 0, numRead);
			}

			destinationOut.flush();
		} finally {
			destinationOut.close();
		}
	}

	/**
	 * Deletes the destination file, not the source, and returns false if nothing was deleted.
	 */
	public boolean deleteIt() {
		File destinationFile = new File(destination);
		return destinationFile.delete();
	}

	public static void copyAssetsToDevice(Context context, String assetsPath, String devicePath) throws IOException {
		File deviceDirectory = new File(devicePath);

		if (!deviceDirectory.exists()) {
			deviceDirectory.mkdirs();
		}

		AssetManager assetManager = context.getAssets();
		String[] assetFileNames = assetManager.list(assetsPath);

		for (int i = 0; i < assetFileNames.length; i++) {
			InputStream assetFileInputStream = context.getAssets().open(assetsPath + "/" + assetFileNames[i]);
			String fileName = assetFileNames[i];
			if (fileName.endsWith(".jpg")) {
				// Drops the final ".jpg" suffix, so "frame01.jpg" becomes "frame01" and
				// "a.jpg.jpg" becomes "a.jpg".
				fileName = assetFileNames[i].substring(0, assetFileNames[i].lastIndexOf(".jpg"));
			}
			FileMover fm = new FileMover(assetFileInputStream, devicePath + "/" + fileName);
			try {
				fm.moveIt();
			} finally {
				assetFileInputStream.close();
			}
		}
	}
}
