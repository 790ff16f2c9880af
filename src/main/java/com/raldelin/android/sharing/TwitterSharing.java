/*
 * Connects the SharingOption base to Twitter through twitter4j. initData builds an AsyncTwitter
 * from the consumer key resources plus any access token saved in twitter_session, and registers a
 * TwitterListener for asynchronous results. Login gets a request token and opens
 * TwitterWebviewActivity on the authentication URL; callback then exchanges the returned
 * oauth_verifier for an access token, saves it and verifies credentials to store the screen name.
 * Photos are uploaded on a new thread through ImageUploadFactory. currentOperation records the
 * step in progress, so operationFailed can send each asynchronous error to either the login
 * listener or the share listener.
 */
package com.raldelin.android.sharing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;

import com.facebook.android.R;
import com.raldelin.android.SharingOption;
import com.raldelin.coachcam.TwitterWebviewActivity;
import com.raldelin.coachcam.flurry.FlurryLogger;

import java.io.File;

import org.apache.commons.lang.StringUtils;

import twitter4j.AsyncTwitter;
import twitter4j.AsyncTwitterFactory;
import twitter4j.Status;
import twitter4j.TwitterAdapter;
import twitter4j.TwitterException;
import twitter4j.TwitterMethod;
import twitter4j.User;
import twitter4j.auth.AccessToken;
import twitter4j.auth.RequestToken;
import twitter4j.conf.Configuration;
import twitter4j.conf.ConfigurationBuilder;
import twitter4j.media.ImageUpload;
import twitter4j.media.ImageUploadFactory;
import twitter4j.media.MediaProvider;

public class TwitterSharing extends SharingOption {
	/**
	 * Step in progress; operationFailed uses it to decide which listener hears of an asynchronous
	 * error.
	 */
	private enum Operation {
		OPERATION_NONE,
		OPERATION_LOGIN,
		OPERATION_UPLOADING_IMAGE,
		OPERATION_TWEETING
	}
	
	/**
	 * Request code for the webview activity; callback ignores results carrying any other code.
	 */
	private static final int TWITTER_AUTH = 22;
	private static final String TWITTER_USERNAME_KEY = "TWITTER_USERNAME_KEY";
	private static final String ACCESS_TOKEN_KEY = "access_token";
	private static final String ACCESS_TOKEN_SECRET_KEY = "access_token_secret";
	private static final String TAG = "TWITTER";
	private final String TWITTER_PREFERENCES_KEY = "twitter_session";
	/**
	 * Recomputed by getTwitterConfiguration each time initData runs, and set to true by
	 * loginSucceded.
	 */
	private Boolean isUserLoggedIn = false;
	private AsyncTwitter twitter;
	private String userName;
	private Operation currentOperation = Operation.OPERATION_NONE;
	private RequestToken requestToken;

	public TwitterSharing(Context context) {
		super(context);
		initData();
	}

	private Configuration getTwitterConfiguration() {
		SharedPreferences prefs = getPreferences();
		userName = prefs.getString(TWITTER_USERNAME_KEY, null);
		String oAuthToken = prefs.getString(ACCESS_TOKEN_KEY, null);
		String oAuthTokenSecret = prefs.getString(ACCESS_TOKEN_SECRET_KEY, null);
		
		String consumerKey = context.getString(R.string.twitter_consumer_key);
		String consumerSecret = context.getString(R.string.twitter_consumer_secret);
		
		ConfigurationBuilder builder = new ConfigurationBuilder()
			.setDebugEnabled(true)
			.setOAuthConsumerKey(consumerKey)
			.setOAuthConsumerSecret(consumerSecret);
		// The access token is applied only when both token and secret are stored; otherwise the
		// client holds only consumer credentials until login runs.
		if ((oAuthToken != null) && (oAuthTokenSecret != null)) {
			Log.i(TAG, "recovering session...");
			builder = builder
				.setOAuthAccessToken(oAuthToken)
				.setOAuthAccessTokenSecret(oAuthTokenSecret);
		}
		// Requires a non-blank saved name and token, e.g. both stored by an earlier session; the
		// secret is not checked here.
		isUserLoggedIn = StringUtils.isNotBlank(userName) && StringUtils.isNotBlank(oAuthToken);
		return builder.build();
	}
	
	public String getServiceName() {
		return "Twitter";
	}
	
	public String getUserName() {
		return userName;
	}
	
	public Boolean isUserLoggedIn() {
		return isUserLoggedIn;
	}
	
	public void login(Activity activity) {
		String oAuthToken = getPreferences().getString(ACCESS_TOKEN_KEY, null);
		// Three cases: with no stored token the browser flow starts, a token without a name
		// re-verifies credentials, and with both stored success is reported at once.
		if (oAuthToken == null) {
			currentOperation = Operation.OPERATION_LOGIN;
			requestToken = null;
			String callbackURL = activity.getResources().getString(R.string.twitter_callback);
			try {
				requestToken = twitter.getOAuthRequestToken(callbackURL);
			} catch (TwitterException e) {
				e.printStackTrace();
				// This failure goes straight to the login listener, because the call is not routed
				// through TwitterListener.
				loginFailed(e.getMessage());
				return;
			}
			Intent i = new Intent(activity, TwitterWebviewActivity.class);
			// The webview gets the authentication URL in the "URL" extra, and its result returns
			// through callback under TWITTER_AUTH.
			i.putExtra("URL", requestToken.getAuthenticationURL());
			activity.startActivityForResult(i, TWITTER_AUTH);
		} else if (userName == null) {
			currentOperation = Operation.OPERATION_LOGIN;
			// The answer arrives in TwitterListener.verifiedCredentials, or in operationFailed
			// under OPERATION_LOGIN.
			twitter.verifyCredentials();
		} else {
			loginSucceded();
		}
	}

	@Override
	public void share(final String imagePath, ShareContent shareContent) {
		// Only photos are handled; any other content sends nothing and calls no listener.
		if (shareContent == ShareContent.PHOTO) {
			currentOperation = Operation.OPERATION_UPLOADING_IMAGE;
			// The upload runs on its own thread, so shareSucceded and shareFailed are called from
			// that thread, not from the UI thread.
			new Thread() {
				public void run() { 
					try {
						ImageUploadFactory factory = new ImageUploadFactory(twitter.getConfiguration());
						// Reuses the client's configuration and authorization, so the upload
						// depends on the access token that initData loaded.
						ImageUpload upload = factory.getInstance(MediaProvider.TWITTER, twitter.getAuthorization());
						File file = new File(imagePath);
						String tweetText = context.getString(R.string.twitter_post_text);
						String url = upload.upload(file, tweetText);
						imageUploaded(url);
					} catch (Exception e) {
						e.printStackTrace();
						shareFailed(e.getMessage());
					}
				}
			}.start();
		}
	}

	/**
	 * Called on the upload thread once upload returns; it sets OPERATION_TWEETING, reports success
	 * and logs the share through FlurryLogger.
	 */
	protected void imageUploaded(String picturePath) {
		currentOperation = Operation.OPERATION_TWEETING;
		shareSucceded();
		FlurryLogger.logTwitterPhotoShared();
	}

	protected SharedPreferences getPreferences() {
		return context.getSharedPreferences(TWITTER_PREFERENCES_KEY, Context.MODE_PRIVATE);
	}

	public void callback(int requestCode, int resultCode, Intent data) {
		if (requestCode == TWITTER_AUTH) {
			if (resultCode == Activity.RESULT_OK) {
				Bundle extras = data.getExtras();
				String verifier = (String) extras.get("oauth_verifier");
				// A blank verifier rebuilds the client from preferences and reports failure with a
				// null message.
				if (StringUtils.isBlank(verifier)) {
					initData();
					loginFailed(null);
				} else {
					try {
						// Uses the request token kept by login, so the same TwitterSharing
						// instance that started login must receive this result.
						AccessToken accessToken = twitter.getOAuthAccessToken(requestToken, verifier);
						SharedPreferences.Editor editor = getPreferences().edit();
						editor.putString(ACCESS_TOKEN_KEY, accessToken.getToken());
						editor.putString(ACCESS_TOKEN_SECRET_KEY, accessToken.getTokenSecret());
						editor.commit();
						// Success is not reported yet; verifying credentials first stores the
						// screen name, then loginSucceded runs.
						gotAuthentication();
					} catch (TwitterException e) {
						loginFailed(e.getMessage());
					}
				}
			} else {
				// Any result other than RESULT_OK rebuilds the client and fails the login with a
				// null message.
				initData();
				loginFailed(null);
			}
		}
	}

	private void gotAuthentication() {
		twitter.verifyCredentials();
	}

	/**
	 * Receives the AsyncTwitter results and forwards each one to the outer instance.
	 */
	private class TwitterListener extends TwitterAdapter {
		public void updatedStatus(Status statuses) {
			TwitterSharing.this.shareSucceded();
			super.updatedStatus(statuses);
		}

		public void onException(TwitterException ex, TwitterMethod method) {
			TwitterSharing.this.operationFailed(ex, method);
			super.onException(ex, method);
		}

		public void verifiedCredentials(User user) {
			super.verifiedCredentials(user);
			// Stores the screen name, which getUserName later returns.
			TwitterSharing.this.userName = user.getScreenName();
			SharedPreferences.Editor editor = getPreferences().edit();
			editor.putString(TWITTER_USERNAME_KEY, userName);
			editor.commit();
			TwitterSharing.this.loginSucceded();
		}
	}

	/**
	 * Routes by currentOperation; under OPERATION_NONE the error is only logged and no listener is
	 * called.
	 */
	public void operationFailed(TwitterException ex, TwitterMethod method) {
		switch (currentOperation) {
			case OPERATION_LOGIN: {
				Log.e(TAG, String.format("Login error with message: %s in twitter method: %s",
							ex.getErrorMessage(), method.toString()));
				loginFailed(ex.getMessage());
				break;
			}
			case OPERATION_TWEETING: {
				Log.e(TAG, String.format("Tweeting error with message: %s in twitter method: %s",
							ex.getErrorMessage(), method.toString()));
				shareFailed(ex.getMessage());
				break;
			}
			case OPERATION_UPLOADING_IMAGE: {
				Log.e(TAG, String.format("Uploading error with message: %s in twitter method: %s",
							ex.getErrorMessage(), method.toString()));
				shareFailed(ex.getMessage());
				break;
			}
			default: {
				Log.e(TAG, String.format("Unknown error with message: %s in twitter method: %s",
							ex.getErrorMessage(), method.toString()));
				break;
			}
		}
	}

	/**
	 * Runs from the constructor and after a failed authorization; each run recomputes userName and
	 * isUserLoggedIn from preferences.
	 */
	private void initData() {
		Configuration configuration = getTwitterConfiguration();
		AsyncTwitterFactory factory = new AsyncTwitterFactory(configuration);
		twitter = factory.getInstance();
		twitter.addListener(new TwitterListener());
	}

	private void loginSucceded() {
		isUserLoggedIn = true;
		if (userLoginListener != null) { userLoginListener.onLoginSucceded(); }
	}
	
	private void loginFailed(String message) {
		if (userLoginListener != null) { userLoginListener.onLoginFailed(message); }
	}

	protected void shareSucceded() {
		if (shareListener != null) { shareListener.onShareSucceded(); }
	}

	/**
	 * Whatever the error, the listener receives the fixed unable_to_post_to_twitter string.
	 */
	protected void shareFailed(String error) {
		if (shareListener != null) {
			shareListener.onShareFail(context.getString(R.string.unable_to_post_to_twitter));
		}
	}
}
