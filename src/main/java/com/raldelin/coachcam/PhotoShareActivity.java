/*
 * Lets the user post the displayed photo to Facebook and/or Twitter and also saves it to the
 * device photo library. onCreate decodes the image named by the intent, builds both sharing
 * options with their listeners, restores the saved checkbox selections and wires checkbox
 * listeners that start a login when a logged-out service is checked. share() captures the photo
 * layout's drawing cache, writes it as a PNG in a background task, then sends one share request
 * per checked service and counts them in sharingRequests. Share callbacks decrement that counter;
 * the one that brings it to zero shows the success dialog and sends tracking events, while a
 * single loading dialog covers both logins and sharing.
 */
package com.raldelin.coachcam;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.raldelin.android.ImageUtils;
import com.raldelin.android.SharingOption;
import com.raldelin.android.SupportAsyncTask;
import com.raldelin.android.sharing.FacebookSharing;
import com.raldelin.android.sharing.TwitterSharing;
import com.raldelin.coachcam.flurry.FlurryLogger;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;

public class PhotoShareActivity extends ShareActivity {
	
	/**
	 * Intent extra holding the file path of the image to show; it is handed to
	 * ImageUtils.decodeFile as a path.
	 */
	public static final String INTENT_EXTRA_IMAGE_URL = "Image";
	
	/**
	 * Name of the private preferences file that keeps checkbox selections and user names between
	 * visits to this screen.
	 */
	private static final String SHARE_ACTIVITY_USER_PREFERENCES_KEY="SHARE_ACTIVITY_USER_PREFERENCES_KEY";
	private static final String IS_FACEBOOK_SELECTED_SHARING_OPTION_KEY="IS_FACEBOOK_SELECTED_SHARING_OPTION_KEY";
	private static final String IS_TWITTER_SELECTED_SHARING_OPTION_KEY="IS_TWITTER_SELECTED_SHARING_OPTION_KEY";
	private static final String FACEBOOK_USERNAME_KEY="FACEBOOK_USERNAME_KEY";
	private static final String TWITTER_USERNAME_KEY="TWITTER_USERNAME_KEY";

	/**
	 * Every share writes to this same file in the app's private files directory, overwriting the
	 * previous image.
	 */
	private static final String IMAGE_TO_SHARE_FILE_NAME = "image_to_share_with_border.png";
	
	/**
	 * IDs used with showDialog and dismissDialog and matched in onCreateDialog, so they must stay
	 * distinct.
	 */
	private static final int LOADING_DIALOG_ID = 1;
	private static final int PICTURE_SAVED_DIALOG_ID=2;
	private static final int SHARE_SUCCEEDED_DIALOG_ID=3;
	
	private CheckBox facebookCheckBox;
	private CheckBox twitterCheckBox;
	
	private TextView facebookUserNameTextField;
	private TextView twitterUserNameTextField;
	private TextView facebookServiceNameTextField;
	private TextView twitterServiceNameTextField;
	
	private ImageView photoToShare;

	private SharingOption facebookSharingOption;
	private SharingOption twitterSharingOption;
	
	/**
	 * Share requests sent but not yet answered; onResult increments it, and the share callbacks
	 * decrement it inside synchronized(this) without letting it go below zero.
	 */
	private int sharingRequests = 0;
	private View photoLayout;

	/**
	 * Set by the share success callbacks and read once the last request finishes, to choose which
	 * tracking events to send.
	 */
	private boolean sharedWithFacebook;
	private boolean sharedWithTwitter;
	/**
	 * Filled by loadUserPreferences before the checkboxes exist, then used to set their initial
	 * checked state.
	 */
	private boolean facebookSelected;
	private boolean twitterSelected;
	private String facebookUserName;
	private String twitterUserName;
	
	private Bitmap photoBitmap;
	String photoImagePath;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		 		
		setContentView(R.layout.share_screen);

		photoLayout = findViewById(R.id.photo_layout);
		photoToShare = (ImageView) findViewById(R.id.photo_to_share);
		this.photoImagePath = getIntent().getStringExtra(INTENT_EXTRA_IMAGE_URL);
		
		//get the bitmap to display on this screen
		this.photoBitmap = ImageUtils.decodeFile(photoImagePath, photoToShare.getWidth(), photoToShare.getHeight(), 1);
		
		photoToShare.setImageBitmap(photoBitmap);

		
		// Must run before the checkbox setup below, because it creates the sharing options used as
		// tags and in the listeners and loads facebookSelected and twitterSelected.
		initializeSharing();
		
		View facebookLayout = findViewById(R.id.facebook_sharing_layout);
		this.facebookUserNameTextField = (TextView) facebookLayout.findViewById(R.id.user_name);
		this.facebookServiceNameTextField = (TextView) facebookLayout.findViewById(R.id.service_name);
		this.facebookCheckBox = (CheckBox) facebookLayout.findViewById(R.id.sharing_checkbox);
		this.facebookCheckBox.setTag(facebookSharingOption);
		// Checked state is restored before the listener is attached, so restoring a saved
		// selection neither starts a login nor saves preferences.
		this.facebookCheckBox.setChecked(facebookSelected);
		this.facebookCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Checking a logged-out service starts its login; the login listeners later set
				// the box to true or false. Unchecking only saves preferences.
				if(isChecked){
					if (!facebookSharingOption.isUserLoggedIn()){
						startFacebookLogin();
					}
				}
				saveUserPreferences();
			}
		});
		
		View twitterLayout = findViewById(R.id.twitter_sharing_layout);
		this.twitterUserNameTextField = (TextView) twitterLayout.findViewById(R.id.user_name);
		this.twitterServiceNameTextField = (TextView) twitterLayout.findViewById(R.id.service_name);
		this.twitterCheckBox = (CheckBox) twitterLayout.findViewById(R.id.sharing_checkbox);
		this.twitterCheckBox.setTag(twitterSharingOption);
		this.twitterCheckBox.setChecked(twitterSelected);
		this.twitterCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if(isChecked){
					if (!twitterSharingOption.isUserLoggedIn()){
						startTwitterLogin();
					}
				}
				saveUserPreferences();
			}
		});
				
		// Fills the name fields from the sharing options and saves preferences, so the stored user
		// names match the current login state.
		updateScreen();
		
	}
	
	/**
	 * With nothing saved, both boxes start unchecked and both user names are null.
	 */
	private void loadUserPreferences() {
		final SharedPreferences preferences = getSharedPreferences(SHARE_ACTIVITY_USER_PREFERENCES_KEY, MODE_PRIVATE);
		this.facebookSelected = preferences.getBoolean(IS_FACEBOOK_SELECTED_SHARING_OPTION_KEY, false);
		this.twitterSelected = preferences.getBoolean(IS_TWITTER_SELECTED_SHARING_OPTION_KEY, false);
		this.facebookUserName = preferences.getString(FACEBOOK_USERNAME_KEY, null);
		this.twitterUserName = preferences.getString(TWITTER_USERNAME_KEY, null);
	}


	/**
	 * A service is stored as selected only if its box is checked and its user is logged in, so a
	 * login still in progress is not remembered as selected. User names come from the text fields,
	 * so this must not run before onCreate has found them.
	 */
	private void saveUserPreferences() {
		this.facebookSelected = facebookCheckBox.isChecked() && this.facebookSharingOption.isUserLoggedIn();
		this.twitterSelected = twitterCheckBox.isChecked() && this.twitterSharingOption.isUserLoggedIn();
		this.facebookUserName = this.facebookUserNameTextField.getText().toString();
		this.twitterUserName = this.twitterUserNameTextField.getText().toString();
		final SharedPreferences preferences = getSharedPreferences(SHARE_ACTIVITY_USER_PREFERENCES_KEY, MODE_PRIVATE);
		final SharedPreferences.Editor preferencesEditor = preferences.edit();
		preferencesEditor.putBoolean(IS_FACEBOOK_SELECTED_SHARING_OPTION_KEY, this.facebookSelected);
		preferencesEditor.putBoolean(IS_TWITTER_SELECTED_SHARING_OPTION_KEY, this.twitterSelected);
		preferencesEditor.putString(FACEBOOK_USERNAME_KEY, this.facebookUserName);
		preferencesEditor.putString(TWITTER_USERNAME_KEY, this.twitterUserName);
		preferencesEditor.commit();
	}
	
	/**
	 * Creates the two OK dialogs and the progress dialog; any other ID goes to the superclass.
	 */
	protected Dialog onCreateDialog(int id) {
		final Dialog dialog;
		if (id == SHARE_SUCCEEDED_DIALOG_ID) {
			AlertDialog.Builder builder = createOkDialog(R.string.sharing_confirmation_message);
			dialog = builder.create(); 
		} else if(id == PICTURE_SAVED_DIALOG_ID) {
			AlertDialog.Builder builder = createOkDialog(R.string.picture_saved_message);
			dialog = builder.create();
		} else if (id == LOADING_DIALOG_ID) {
			dialog = new ProgressDialog(this);
			final ProgressDialog progressDialog = (ProgressDialog) dialog;
			progressDialog.setMessage(getString(R.string.please_wait));
		} else {
			dialog = super.onCreateDialog(id);
		}

		return dialog;
	}


	
	/**
	 * The OK button returns to PhotoHomeActivity; CLEAR_TOP removes the activities above an
	 * existing instance and SINGLE_TOP reuses that instance instead of stacking a new one.
	 */
	private AlertDialog.Builder createOkDialog(int messageId) {
		AlertDialog.Builder dialog = new AlertDialog.Builder(this);
		dialog.setMessage(messageId);
		dialog.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {		
			public void onClick(DialogInterface dialog, int which) {
				//go back to PhotoHomeActivity, clearing the activities above it from the stack
				
				final Intent intent = new Intent(PhotoShareActivity.this, PhotoHomeActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP|Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
			}
		});
		return dialog;
	}
	
	/**
	 * Runs on the background thread of share(). It writes the bitmap as PNG to the private file
	 * and returns its path, or null on any exception, which onResult treats as failure. The stream
	 * is closed in every case.
	 */
	private String getUserCreationPath(Bitmap swatchImage) {
		FileOutputStream stream = null;
		try { 
			stream = openFileOutput(IMAGE_TO_SHARE_FILE_NAME, MODE_PRIVATE);
			swatchImage.compress(Bitmap.CompressFormat.PNG, 100, stream);
			File imagePath =  new File(getFilesDir(), IMAGE_TO_SHARE_FILE_NAME);
			return imagePath.getPath();
		} catch (Exception e) {
			return null;
		} finally {
			IOUtils.closeQuietly(stream);
		}
	}
	
	public void backButtonTapped(View view) {
		finish();
	}

	/**
	 * Login callbacks change the checkboxes inside runOnUiThread, so they work whichever thread
	 * the sharing option calls back on. A share success unchecks the service's box and records it
	 * for tracking.
	 */
	private void initializeSharing() {
		
		facebookSharingOption = new FacebookSharing(this);
		facebookSharingOption.setShareListener(new SharingOption.ShareListener() {
			
			public void onShareSucceded() {
				runOnUiThread(new Runnable() {
					
					public void run() {
						facebookCheckBox.setChecked(false);
						sharedWithFacebook = true;						
					}
				});
				// When this is called off the UI thread, its runnable is posted after the one
				// above, so sharedWithFacebook is already set when tracking reads it; on the UI
				// thread the runnable above has already run.
				performOnShareSucceeded();
			}
			
			public void onShareFail(String errorMessage) {
				performOnShareFail(errorMessage);
			}
		});
		facebookSharingOption.setUserLoginListener(new SharingOption.UserLoginListener() {
			
			public void onLoginSucceded() {
				runOnUiThread(new Runnable() {
					
					public void run() {
						facebookCheckBox.setChecked(true);
						performOnLoginSucceeded();
					}
				});		
			}
			
			public void onLoginFailed(final String errorMessage) {
				runOnUiThread(new Runnable() {
					
					public void run() {
						facebookCheckBox.setChecked(false);
						performOnLoginFailed(errorMessage);
					}
				});
			}
		});
		
		twitterSharingOption = new TwitterSharing(this);
		twitterSharingOption.setShareListener(new SharingOption.ShareListener() {
			
			public void onShareSucceded() {
				runOnUiThread(new Runnable() {
					
					public void run() {
						twitterCheckBox.setChecked(false);
						sharedWithTwitter = true;
					}
				});
				performOnShareSucceeded();
			}
			
			public void onShareFail(String errorMessage) {
				performOnShareFail(errorMessage);
			}
		});
		twitterSharingOption.setUserLoginListener(new SharingOption.UserLoginListener() {
			
			public void onLoginSucceded() {
				runOnUiThread(new Runnable() {
					
					public void run() {
						twitterCheckBox.setChecked(true);
						performOnLoginSucceeded();
					}
				});
			}
			
			public void onLoginFailed(final String errorMessage) {
				runOnUiThread(new Runnable() {
					
					public void run() {
						twitterCheckBox.setChecked(false);
						performOnLoginFailed(errorMessage);
					}
				});		
			}
		});
		// Loaded last, after both sharing options exist.
		loadUserPreferences();
	}
	
	/**
	 * Blank error messages dismiss the loading dialog without showing a toast.
	 */
	private void performOnLoginFailed(String errorMessage) {
		dismissLoadingDialog();
		if (StringUtils.isNotBlank(errorMessage)) {
			showRequestErrorMessage(errorMessage);
		}
		
	}

	private void performOnLoginSucceeded() {
		updateScreen();
		dismissLoadingDialog();
	}
	
	/**
	 * Only the call that brings the counter to zero shows the success dialog and sends one
	 * tracking call joining the events; with both services shared the events string is "Share
	 * Facebook & Share Twitter". If one share failed and the other succeeded, the success path
	 * still runs once the counter reaches zero.
	 */
	private void performOnShareSucceeded() {
		synchronized (this) {
			if (sharingRequests>0) {
				sharingRequests--;
			}
			if (sharingRequests==0) {
				runOnUiThread(new Runnable() {
					
					public void run() {
						final List<String>eventsList = new ArrayList<String>();
						if (sharedWithFacebook) {
							eventsList.add("Share Facebook");
						}
						if (sharedWithTwitter) {
							eventsList.add("Share Twitter");
						}
						if (!eventsList.isEmpty()){
							omnitureTracker.reset();
							omnitureTracker.getAppMeasurement().events = StringUtils.join(eventsList, " & ");
							omnitureTracker.asyncTrack();
						}
						showDialog(SHARE_SUCCEEDED_DIALOG_ID);
					}
				});
			}
		}
	}

	/**
	 * A failure decrements the counter but never shows the success dialog; the toast hides the
	 * loading dialog only if no requests remain.
	 */
	private void performOnShareFail(String errorMessage) {
		synchronized (this) {
			if (sharingRequests>0) {
				sharingRequests--;
			}
		}
		showRequestErrorMessage(errorMessage);
	}
	private void updateScreen() {
		facebookUserNameTextField.setText(facebookSharingOption.getUserName());
		facebookServiceNameTextField.setText(facebookSharingOption.getServiceName());
		twitterUserNameTextField.setText(twitterSharingOption.getUserName());
		twitterServiceNameTextField.setText(twitterSharingOption.getServiceName());
		saveUserPreferences();
	}
	
	/**
	 * The loading dialog is dismissed first, then the result is passed to both sharing options.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		dismissLoadingDialog();
		facebookSharingOption.callback(requestCode, resultCode, data);
		twitterSharingOption.callback(requestCode, resultCode, data);
	}

	private void showRequestErrorMessage(final String errorMessage) {
		runOnUiThread(new Runnable() {
			
			public void run() {
				Toast.makeText(PhotoShareActivity.this, errorMessage, Toast.LENGTH_SHORT).show();
				hideProgressIndicatorIfNoSharingRequest();
			}
		});
	}
	
	/**
	 * While requests are outstanding the loading dialog stays up for the remaining callbacks.
	 */
	protected void hideProgressIndicatorIfNoSharingRequest() {
		if (sharingRequests==0){
			dismissLoadingDialog();
		}		
	}
	
	/**
	 * Order of steps: the loading dialog is shown in onPreExecute, the drawing cache is captured
	 * on the UI thread before execute, the PNG is written in the background, and onResult sends
	 * the shares and adds the image to the photo library.
	 */
	@Override
	protected void share() {
		SupportAsyncTask<Bitmap, Void, String> sharingTask = new SupportAsyncTask<Bitmap, Void, String>() {

			@Override
			protected void onPreExecute() {
				showDialog(LOADING_DIALOG_ID);
			}

			@Override
			protected String doExecuteInBackground(Bitmap... params) {
				Bitmap bitmap = params[0];
				return getUserCreationPath(bitmap);

			}

			@Override
			protected void onResult(String imagePath) {
				// A null path means writing the PNG failed, so nothing is shared or saved and only
				// the loading dialog is closed.
				if (imagePath != null) {
					if (facebookCheckBox.isChecked()) {
						FlurryLogger.logFacebookPhotoShared();						
						facebookSharingOption.share(imagePath, SharingOption.ShareContent.PHOTO);
						// Incremented after the share call is made, per checked service, so two
						// checked boxes make the counter 2.
						sharingRequests++;
					}
					if (twitterCheckBox.isChecked()) {
						FlurryLogger.logTwitterPhotoShared();
						twitterSharingOption.share(imagePath, SharingOption.ShareContent.PHOTO);
						sharingRequests++;
					}
					
					//also add the photo to the device's photo library
					
					String imageUrl = null;
					try {
						// insertImage returns the new item's URI string or null; any throwable is
						// logged and left as null, which counts as not saved.
						imageUrl = MediaStore.Images.Media.insertImage(getContentResolver(), imagePath, null, null);
					} catch (Throwable t) {
						Log.e("CCC", t.toString());
					}
					
					//when the photo was saved and no social media site was selected, 
					//show the picture saved message					
					if (imageUrl != null && !facebookCheckBox.isChecked() && !twitterCheckBox.isChecked()) {
						dismissLoadingDialog();
						showDialog(PICTURE_SAVED_DIALOG_ID);
					} else if (!facebookCheckBox.isChecked() && !twitterCheckBox.isChecked()) {
						dismissLoadingDialog();
					}
				} else {
					dismissLoadingDialog();
				}
			}
			
			@Override
			protected void onFinished() {
				super.onFinished();
				// Frees the drawing cache only after the background work that used its bitmap has
				// finished.
				photoLayout.destroyDrawingCache();
			}
		};
		// Enabling and building the cache makes getDrawingCache return a bitmap of the whole photo
		// layout as it is drawn on screen.
		this.photoLayout.setDrawingCacheEnabled(true);
		this.photoLayout.buildDrawingCache(true);		
		Bitmap imageToShare = this.photoLayout.getDrawingCache();
		sharingTask.execute(imageToShare);
	}
	
	public void shareButtonTapped(View view) {
		// Sharing goes through ShareActivity's content warning dialog instead of calling share()
		// here.
		showContentWarningDialog();
	}
	
	private void startTwitterLogin() {
		// The loading dialog stays up until a login callback or onActivityResult dismisses it.
		showLoadingDialog();
		twitterSharingOption.login(this);
	}
	
	private void startFacebookLogin() {
		showLoadingDialog();
		facebookSharingOption.login(this);
	}
	
	private void showLoadingDialog() {
		showDialog(LOADING_DIALOG_ID);
	}
	
	private void dismissLoadingDialog() {
		try {
			// dismissDialog throws when the dialog was never shown, so catching it lets every path
			// call this without tracking whether the dialog is open.
			dismissDialog(LOADING_DIALOG_ID);
		} catch (Throwable t) {
			//the loading dialog may not be showing
		}
	}

	@Override
	protected String getOmniturePageName() {
		// Page name sent with the Omniture tracking for this screen.
		return "CCC Share";
	}
}
