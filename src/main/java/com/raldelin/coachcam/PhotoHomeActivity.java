/*
 * Photo entry screen. A tap shows a two-item chooser: capture a new photo or pick one from the
 * gallery, each started for a result. The camera writes into a private file named by imageName
 * under the app's files directory, reached through a PhotoFileProvider URI. The gallery path reads
 * the picked image's file path from MediaStore. On a successful result, either path is passed as
 * the "Image" extra to AddCoachActivity.
 */
package com.raldelin.coachcam;

import android.app.AlertDialog;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;

public class PhotoHomeActivity extends CoachCamActivity {

	/**
	 * Id passed to showDialog; onCreateDialog builds the chooser only for this id.
	 */
	private static final int CHOOSE_OPTION_DIALOG_CODE = 0;
	/**
	 * This value is both the chooser item index of the gallery option and the request code of the
	 * gallery pick.
	 */
	private static final int FROM_GALLERY_CODE = 1;
	/**
	 * This value is both the chooser item index of the camera option and the request code of the
	 * capture.
	 */
	private static final int TAKE_PHOTO_CODE = 0;

	private String imageName = "coors.jpg";

	@Override
	protected void onCreate( Bundle savedInstanceState ) {
		super.onCreate( savedInstanceState );
		setContentView( R.layout.home_screen );
	}

	@Override
	protected Dialog onCreateDialog( int id ) {
		Dialog dialog = null;
		String option1 = getResources().getString( R.string.capture_a_photo );
		String option2 = getResources().getString( R.string.choose_from_gallery );
		// The item order must stay as it is, because the click handler compares the tapped index
		// with TAKE_PHOTO_CODE (0) and FROM_GALLERY_CODE (1).
		final CharSequence[] options = {
				option1,
				option2
		};
		if (id == CHOOSE_OPTION_DIALOG_CODE) {
			AlertDialog.Builder builder = new AlertDialog.Builder( this );
			builder.setTitle( R.string.coach_your_photo );
			builder.setItems( options, new DialogInterface.OnClickListener() {
				@Override
				public void onClick( DialogInterface dialog, int item ) {

					if (item == TAKE_PHOTO_CODE) {
						callCaptureAPhotoIntent();
					} else if (item == FROM_GALLERY_CODE) {
						callPickFromGalleryIntent();
					}

				}
			} );
			dialog = builder.create();
		} else {
			// Any other dialog id is left to the superclass.
			dialog = super.onCreateDialog( id );
		}
		return dialog;
	}

	public void onHelpButtonTapped( View view ) {
		Intent intent = new Intent( this, PhotoHomeHelpActivity.class );
		startActivity( intent );
	}

	public void takeAPhoto( View view ) {

		showDialog( CHOOSE_OPTION_DIALOG_CODE );

	}

	protected void callPickFromGalleryIntent() {
		/*
		 * Pick an image from the Gallery
		 */

		Intent choosePictureIntent = new Intent( Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI );
		startActivityForResult( choosePictureIntent, FROM_GALLERY_CODE );

	}

	protected void callCaptureAPhotoIntent() {
		/*
		 * Capture a photo
		 */

		// creates empty file so can be accessed by camera app
		createPublicPhotoFile();

		// call intent for camera app
		Intent intent = new Intent( MediaStore.ACTION_IMAGE_CAPTURE );

		// the camera app writes through a content URI that it is granted; the file stays private
		intent.putExtra( MediaStore.EXTRA_OUTPUT, PhotoFileProvider.getUri( imageName ) );
		// The write grant lets the camera app write through the content URI while the file itself
		// stays private.
		intent.addFlags( Intent.FLAG_GRANT_WRITE_URI_PERMISSION );

		startActivityForResult( intent, TAKE_PHOTO_CODE );
	}

	private File getTempFile( Context context ) {
		// This is the same path that createPublicPhotoFile creates and the camera fills, so the
		// result handler can pass it on without reading the returned intent.
		File tempFile = new File( getFilesDir(), imageName );

		return tempFile;
	}

	private void deletePreviousPhotos() {
		File previousFile = new File( getFilesDir(), imageName );
		previousFile.delete();
	}

	private void createPublicPhotoFile() {
		// Any earlier photo is removed so that each capture starts from a fresh empty file.
		deletePreviousPhotos();
		FileOutputStream fos = null;

		try {
			// creates empty permanent file for camera to save into
			fos = openFileOutput( imageName, Context.MODE_PRIVATE );
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} finally {
			try {
				fos.close();
			} catch (Exception ignore) {
			}
		}

	}

	@Override
	protected void onActivityResult( int requestCode, int resultCode, Intent data ) {

		// Cancelled or failed results are ignored for both request codes.
		if (resultCode == Activity.RESULT_OK) {
			switch (requestCode) {

			case TAKE_PHOTO_CODE:

				Intent i = new Intent( this, AddCoachActivity.class );

				// The captured photo is already in the private file, so its path is sent instead
				// of anything from data.
				i.putExtra( "Image", getTempFile( this ).getPath() );
				startActivity( i );
				break;

			case FROM_GALLERY_CODE:

				// getData holds the content URI of the picked image.
				Uri gallerySelectedImage = data.getData();

				try {
					if (null != gallerySelectedImage) {
						String file = getChosenGalleryImage( gallerySelectedImage );

						i = new Intent( this, AddCoachActivity.class );
						i.putExtra( "Image", file );

						startActivity( i );
					}

				} catch (Exception e) {
				}

				break;
			}
		}
	}

	private String getChosenGalleryImage( Uri chosenGallerySelectedImage ) {
		String[] filePathColumn = {
			MediaStore.Images.Media.DATA
		};

		// Only the DATA column of the picked row is requested, because that column holds the
		// image's file path.
		Cursor cursor = getContentResolver().query( chosenGallerySelectedImage, filePathColumn, null, null, null );
		try {
			// This moves to the single row the URI names. The finally block closes the cursor even
			// if reading the column throws.
			cursor.moveToFirst();

			int columnIndex = cursor.getColumnIndex( filePathColumn[0] );
			String filePath = cursor.getString( columnIndex );

			return filePath;
		} finally {
			cursor.close();
		}
	}

	@Override
	protected String getOmniturePageName() {
		return "CCC Home";
	}

}
