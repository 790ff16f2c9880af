package com.raldelin.coachcam;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import org.robolectric.Robolectric;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * The device's media, served as the system's providers do: the camera's and gallery's items (one
 * column and the file) under AUTHORITY, and the media store (its file scans and inserted images)
 * when it is set up under MediaStore.AUTHORITY.
 */
public class TestMediaProvider extends ContentProvider {
	public static final String AUTHORITY = "test.media";
	/**
	 * Static, so items are shared by the instances under both authorities. Keys are full uri
	 * strings, and the map is never cleared between tests.
	 */
	private static final Map<String, Object[]> media = new HashMap<String, Object[]>();
	private static File lastInserted;

	public static Uri add(File file, String column, Object value) {
		// The id is the map's size, so ids run 0, 1, 2 in the order added, and they stay unique
		// because nothing is removed.
		Uri uri = Uri.parse("content://" + AUTHORITY + "/media/" + media.size());
		media.put(uri.toString(), new Object[] { file, column, value });
		return uri;
	}

	private static File file(Uri uri) {
		// An unknown uri gets no item, so this line and query throw NullPointerException.
		return (File) media.get(uri.toString())[0];
	}

	/** The file of the image inserted last into the media store. */
	public static File lastInserted() {
		return lastInserted;
	}

	static void setUp() {
		Robolectric.setupContentProvider(TestMediaProvider.class, AUTHORITY);
		Robolectric.setupContentProvider(TestMediaProvider.class, MediaStore.AUTHORITY);
	}

	/** A file scan (the only call made here) adds the file at the path given as a media item. */
	@Override
	public Bundle call(String method, String arg, Bundle extras) {
		Bundle out = new Bundle();
		// The path arrives as arg, and the new item's one column is DATA, holding that same path.
		out.putParcelable(Intent.EXTRA_STREAM, add(new File(arg), MediaStore.MediaColumns.DATA, arg));
		return out;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		try {
			// Each insert creates a new empty file in the cache, which the caller then writes
			// through openFile.
			lastInserted = File.createTempFile("media", ".jpg", getContext().getCacheDir());
			return add(lastInserted, MediaStore.MediaColumns.TITLE, values.getAsString(MediaStore.MediaColumns.TITLE));
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		Object[] item = media.get(uri.toString());
		// The cursor has one column, named by the item, and one row holding its value.
		MatrixCursor cursor = new MatrixCursor(new String[] { (String) item[1] });
		cursor.addRow(new Object[] { item[2] });
		return cursor;
	}

	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
		return ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.parseMode(mode));
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		// One row is reported as updated, but nothing is stored.
		return 1;
	}
}
