package com.raldelin.coachcam;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * Serves a file of the app's private files folder under a content URI, so that the camera app,
 * granted that URI, can write the captured photo into it.
 */
public class PhotoFileProvider extends ContentProvider {

	/**
	 * Must equal the authority this provider is registered under, or URIs built by getUri resolve
	 * nowhere.
	 */
	public static final String AUTHORITY = "com.raldelin.coachcam.photos";

	public static Uri getUri( String fileName ) {
		// fileName is appended as it is. openFile uses only the path's last segment anyway.
		return Uri.parse( "content://" + AUTHORITY + "/" + fileName );
	}

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public ParcelFileDescriptor openFile( Uri uri, String mode ) throws FileNotFoundException {
		// only the last segment's name is used, so the file stays inside the files folder
		File file = new File( getContext().getFilesDir(), new File( uri.getPath() ).getName() );
		// Mode "w" creates or truncates the file. Opening a missing file for reading throws
		// FileNotFoundException.
		return ParcelFileDescriptor.open( file, ParcelFileDescriptor.parseMode( mode ) );
	}

	@Override
	public String getType( Uri uri ) {
		// Every URI reports JPEG, whatever its file name.
		return "image/jpeg";
	}

	@Override
	public Cursor query( Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder ) {
		// No rows or writes are served here. Files are reached only through openFile.
		return null;
	}

	@Override
	public Uri insert( Uri uri, ContentValues values ) {
		return null;
	}

	@Override
	public int delete( Uri uri, String selection, String[] selectionArgs ) {
		return 0;
	}

	@Override
	public int update( Uri uri, ContentValues values, String selection, String[] selectionArgs ) {
		return 0;
	}
}
