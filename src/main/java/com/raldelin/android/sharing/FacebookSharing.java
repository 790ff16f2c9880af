/*
 * Connects the SharingOption base to the Facebook Android SDK. The constructor builds a Facebook
 * client from the facebook_api_id resource, then restores the saved session and the cached user
 * name. Login runs authorize, saves the session on the UI thread and requests "me" to store the
 * user's name. The user counts as logged in only when the session is valid and that name is
 * non-empty. A video is posted as raw bytes to me/videos and then tagged with COLD_FX_FACEBOOK_ID,
 * while a photo goes through three chained asynchronous requests (upload to me/photos, read the
 * photo's link, post that link to me/links). Outcomes reach the inherited shareListener and
 * userLoginListener, and the activity result must be forwarded to callback so authorize can
 * finish.
 */
package com.raldelin.android.sharing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;

import com.facebook.android.AsyncFacebookRunner;
import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;
import com.facebook.android.R;
import com.facebook.android.Util;
import com.raldelin.android.ImageUtils;
import com.raldelin.android.SharingOption;
import com.raldelin.coachcam.facebook.FacebookSessionStore;
import com.raldelin.coachcam.flurry.FlurryLogger;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class FacebookSharing extends SharingOption {
	/**
	 * Key under which the fetched user name is cached in the facebook_session preferences; the
	 * constructor reads it back so the name survives a restart.
	 */
	private final static String FACEBOOK_USERNAME_KEY = "FACEBOOK_USERNAME_KEY";
	private final String FACEBOOK_PREFERENCES_KEY = "facebook_session";
	/**
	 * Target id for the tag request sent after each video upload; photos are never tagged.
	 */
	private static final String COLD_FX_FACEBOOK_ID = "8310601338";
	public static final String[] FACEBOOK_PERMISSIONS = { "user_photos", "publish_stream", "user_videos" };
	private String userName;
	public Facebook facebook;

	public FacebookSharing(Context context) {
		super(context);
		Resources res = context.getResources();
		String apiKey = res.getString(R.string.facebook_api_id);
		this.facebook = new Facebook(apiKey);
		// Must run after the client exists, because restore writes the saved session into that
		// client.
		getFacebookConfiguration();
	}

	private void getFacebookConfiguration() {
		FacebookSessionStore.restore(facebook, context.getApplicationContext());
		userName = getPreferences().getString(FACEBOOK_USERNAME_KEY, null);
	}

	public String getServiceName() {
		return "Facebook";
	}
	
	public String getUserName() {
		return userName;
	}

	public Boolean isUserLoggedIn() {
		// Both parts are required, so a valid token whose "me" response has not yet arrived still
		// reports logged out.
		return facebook.isSessionValid() && userNameWasFetched();
	}

	private boolean userNameWasFetched() {
		return StringUtils.isNotEmpty(userName);
	}

	public void login(final Activity activity) {
		loginToFacebook(activity);
	}

	private void loginToFacebook(final Activity activity) {
		// With a valid session the dialog is skipped and only a missing user name triggers a new
		// "me" request; if both are present, nothing is requested and no listener is called.
		if (!facebook.isSessionValid()) {
			facebook.authorize(activity, FACEBOOK_PERMISSIONS, new Facebook.DialogListener() {
				public void onFacebookError(FacebookError e) { errorDuringLogin(e.getMessage()); }
				public void onError(DialogError e) { errorDuringLogin(e.getMessage()); }
				public void onComplete(Bundle values) {
					// The save is posted to the UI thread while the name fetch starts at once, so
					// the two may finish in either order.
					activity.runOnUiThread(new Runnable() {
						public void run() { FacebookSessionStore.save(facebook, context); }
					});
					startFetchingForUserName();
				}
				// Cancelling is reported as a login failure with a null message.
				public void onCancel() { errorDuringLogin(null); }
			});
		} else if (StringUtils.isEmpty(userName)) {
			startFetchingForUserName();
		}
	}

	@Override
	public void share(String contentPath, ShareContent shareContent) {
		// Any other ShareContent value sends no request and calls no listener.
		switch (shareContent) {
			case PHOTO:
				sharePhotoToFacebook(contentPath);
				break;
			case VIDEO:
				shareVideoToFacebook(contentPath);
				break;
		}
	}
	
	private void shareVideoToFacebook(String videoPath) {
		final Bundle parameters;
		try { parameters = getVideoFacebookSharingBundle(videoPath); }
		catch (Exception e) { sharingError(e.getMessage()); return; }
		AsyncFacebookRunner mAsyncRunner = new AsyncFacebookRunner(facebook);
		// The token travels in the bundle.
		String methodName = "me/videos";
		mAsyncRunner.request(methodName, parameters, "POST", new FacebookRequestListener() {
			@Override
			public void onComplete(String response, Object state) {
				try {
					// The id from the upload response becomes the object of the tag request.
					String photoId = Util.parseJson(response).getString("id");
					// The tag request runs on its own, so sharingSucceded is called before it
					// ends; a transport error from the tag can still reach sharingError later
					// through FacebookRequestListener.
					tagVideoOrPhotoToFacebook(photoId, COLD_FX_FACEBOOK_ID);
					sharingSucceded();
					FlurryLogger.logFacebookVideoShared();
				} catch (JSONException e) {
					e.printStackTrace();
					sharingError(e.getMessage());
				} catch (FacebookError e) {
					e.printStackTrace();
					sharingError(e.getMessage());
				}
			}
		}, null);
	}
	
	private void tagVideoOrPhotoToFacebook(String photoId, String friendIdToTag) {
		Bundle parameters = getFacebookBundle();
		AsyncFacebookRunner mAsyncRunner = new AsyncFacebookRunner(facebook);
		// Builds the path objectId/tags/userId, e.g. "123/tags/8310601338" for an upload that
		// returned id 123.
		String methodName = String.format("%s/tags/%s", photoId, friendIdToTag);
		mAsyncRunner.request(
				methodName, 
				parameters, 
				"POST", 
				new FacebookRequestListener() {
					@Override
					public void onComplete(String response, Object state) {
						try {
							// The tag response is only printed; transport and API errors go to the
							// FacebookRequestListener handlers.
							System.out.println("tagVideoOrPhotoToFacebook response: " + response);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}, null);
	}
	
	private void sharePhotoToFacebook(String picturePath) {
		final Bundle parameters;
		// Any exception while building the bundle ends the share before a request is made,
		// including the one compress would throw if decodeFile returned null.
		try { parameters = getPictureFacebookSharingBundle(picturePath); }
		catch (Exception e) { sharingError(e.getMessage()); return; }
		AsyncFacebookRunner mAsyncRunner = new AsyncFacebookRunner(facebook);
		String methodName = "me/photos";
		mAsyncRunner.request(methodName, parameters, "POST", new FacebookRequestListener() {
			@Override
			public void onComplete(String response, Object state) {
				Log.i(TAG, response);
				try {
					// The upload response gives only the id; the link needed by me/links is
					// fetched next by requestPhotoInfoWithId.
					String photoId = Util.parseJson(response).getString("id");
					requestPhotoInfoWithId(photoId);
				} catch (JSONException e) {
					e.printStackTrace();
					sharingError(e.getMessage());
				} catch (FacebookError e) {
					e.printStackTrace();
					sharingError(e.getMessage());
				}
			}
		}, null);
	}
	
	/**
	 * If the file cannot be read, the exception is thrown, and the caller reports it as a sharing
	 * error instead of sending the request.
	 */
	private Bundle getVideoFacebookSharingBundle(String videoPath) throws IOException {
		// Takes the text after the last slash; with no slash, lastIndexOf gives -1, so "clip.mp4"
		// stays "clip.mp4".
		String fileName = videoPath.substring(videoPath.lastIndexOf("/") + 1);
		// Read the file as a byte array before uploading
		InputStream inputStream = null;
		byte[] data = null;
		try {
			inputStream = new FileInputStream(videoPath);
			// The whole file is read into memory, since the SDK sends the "source" bytes from the
			// bundle.
			data = IOUtils.toByteArray(inputStream);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			throw e;
		} catch (IOException e) {
			e.printStackTrace();
			throw e;
		} finally { IOUtils.closeQuietly(inputStream); }
		
		Bundle parameters = getFacebookBundle();
		parameters.putByteArray("source", data);
		parameters.putString("filename", fileName);
		parameters.putString("description", context.getString(R.string.share_movie_facebook_description));
		return parameters;
	}
	
	private Bundle getPictureFacebookSharingBundle(String picturePath) {
		// The bitmap from ImageUtils.decodeFile is re-encoded below as JPEG at quality 100, so the
		// uploaded bytes differ from the file on disk.
		Bitmap bitmap = ImageUtils.decodeFile(picturePath, 512, 512, 1);
		// Transform the image into a JPEG byte array before uploading
		byte[] data = null;
		ByteArrayOutputStream baos = null;
		try {
			baos = new ByteArrayOutputStream();
			bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
			data = baos.toByteArray();
		} finally { IOUtils.closeQuietly(baos); }
		Bundle parameters = getFacebookBundle();
		parameters.putByteArray("picture", data);
		parameters.putString("message", context.getString(R.string.facebook_post_text));
		return parameters;
	}
	
	/**
	 * Every share request starts from this bundle, so the token the client currently holds is read
	 * at the moment each request is built.
	 */
	private Bundle getFacebookBundle() {
		Bundle parameters = new Bundle();
		Log.i(getClass().toString(), parameters.toString());
		parameters.putString("access_token", facebook.getAccessToken());
		return parameters;
	}
	
	public void sharingSucceded() {
		if (shareListener != null) { shareListener.onShareSucceded(); }
	}
	
	/**
	 * Base for share requests: every transport and API error callback ends in sharingError, so
	 * each request only supplies onComplete.
	 */
	private abstract class FacebookRequestListener implements AsyncFacebookRunner.RequestListener {
		protected static final String TAG = "facebook";

		public void onMalformedURLException(MalformedURLException e, Object state) {
			sharingError(e.getMessage());
		}

		public void onIOException(IOException e, Object state) {
			sharingError(e.getMessage());
		}

		public void onFileNotFoundException(FileNotFoundException e, Object state) {
			sharingError(e.getMessage());
		}

		public void onFacebookError(FacebookError e, Object state) {
			sharingError(e.getMessage());
		}

		public abstract void onComplete(String response, Object state);
	}

	/**
	 * Second step of the photo chain: a GET on "/id" reads the photo object, and its link field is
	 * handed to shareImageWithPhotoLink.
	 */
	public void requestPhotoInfoWithId(String photoId) {
		final Bundle parameters;
		try { parameters = getFacebookBundle(); }
		catch (Exception e) { sharingError(e.getMessage()); return; }
		AsyncFacebookRunner mAsyncRunner = new AsyncFacebookRunner(facebook);
		String methodName = String.format("/%s", photoId);
		mAsyncRunner.request(methodName, parameters, "GET", new FacebookRequestListener() {
			public void onComplete(String response, Object state) {
				try {
					Log.i(TAG, response);
					String permalink = Util.parseJson(response).getString("link");
					shareImageWithPhotoLink(permalink);
				} catch (Throwable e) {
					e.printStackTrace();
					sharingError(e.getMessage());
				}
			}
		}, null);
	}
	
	/**
	 * Last step of the photo chain; only its completion calls sharingSucceded, so a photo share is
	 * reported successful only after all three requests return.
	 */
	protected void shareImageWithPhotoLink(String permalink) {
		final Bundle parameters;
		try {
			parameters = getFacebookBundle();
			parameters.putString("link", permalink);
		} catch (Exception e) { sharingError(e.getMessage()); return; }
		AsyncFacebookRunner mAsyncRunner = new AsyncFacebookRunner(facebook);
		String methodName = "me/links";
		mAsyncRunner.request(methodName, parameters, "POST", new FacebookRequestListener() {
			public void onComplete(String response, Object state) {
				try {
					Log.i(TAG, response);
					sharingSucceded();
					FlurryLogger.logFacebookPhotoShared();
				} catch (Throwable e) {
					sharingError(e.getMessage());
				}
			}
		}, null);
	}

	/**
	 * Whatever the message argument, the listener receives the fixed unable_to_post_to_facebook
	 * string.
	 */
	public void sharingError(String message) {
		if (shareListener != null) {
			shareListener.onShareFail(context.getString(R.string.unable_to_post_to_facebook));
		}
	}

	/**
	 * The stored session is cleared only when a login listener is set, just before the failure is
	 * reported to it.
	 */
	private void errorDuringLogin(String message) {
		if (userLoginListener != null) { 
			FacebookSessionStore.clear(context);
			userLoginListener.onLoginFailed(message); 
		}
	}

	private void loginSucceded() {
		if (userLoginListener != null) { userLoginListener.onLoginSucceded(); }
	}

	private void startFetchingForUserName() {
		Bundle parameters = new Bundle();
		parameters.putString("access_token", facebook.getAccessToken());
		AsyncFacebookRunner mAsyncRunner = new AsyncFacebookRunner(facebook);
		// The name field of the "me" response is turned into the cached user name by
		// meRequestCompleted.
		mAsyncRunner.request("me", parameters, new AsyncFacebookRunner.RequestListener() {
			public void onIOException(IOException e, Object state) { errorDuringLogin(e.getMessage()); }
			public void onFileNotFoundException(FileNotFoundException e, Object state) { errorDuringLogin(e.getMessage()); }
			public void onFacebookError(FacebookError e, Object state) { errorDuringLogin(e.getMessage()); }
			public void onComplete(String response, Object state) { meRequestCompleted(response); }
			public void onMalformedURLException(MalformedURLException e, Object state) { errorDuringLogin(e.getMessage()); }
		});
	}

	protected void meRequestCompleted(String response) {
		try {
			Log.i("Facebook", "me request" + response);
			JSONObject json = new JSONObject(response);
			// A response without a name field throws JSONException, which is handled as a login
			// failure by errorDuringLogin.
			userName = json.getString("name");
			SharedPreferences.Editor editor = getPreferences().edit();
			editor.putString(FACEBOOK_USERNAME_KEY, userName);
			// commit writes synchronously, so the name is stored before loginSucceded notifies the
			// listener.
			editor.commit();
			loginSucceded();
		} catch (JSONException e) {
			errorDuringLogin(e.getMessage());
		}
	}

	protected SharedPreferences getPreferences() {
		return context.getSharedPreferences(FACEBOOK_PREFERENCES_KEY, Context.MODE_PRIVATE);
	}

	@Override
	public void callback(int requestCode, int resultCode, Intent data) {
		// The SDK needs this activity result to finish authorize and invoke the DialogListener
		// given in loginToFacebook.
		facebook.authorizeCallback(requestCode, resultCode, data);
	}
}
