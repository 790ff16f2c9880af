// Stand-in for the Facebook Android SDK (com.facebook.android), which can't run here: the served
// SDK needs Google's support library and talks only to Facebook's hosts. authorize() starts
// Facebook's login screen for a result (on a device, Facebook's app answers it); the Graph service
// is kept in memory by GraphService.
package com.facebook.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

public class Facebook {

	/** The action of Facebook's login screen. */
	public static final String LOGIN_ACTION = "com.facebook.android.LOGIN";
	public static final String TOKEN = "access_token";
	public static final String EXPIRES = "expires_in";
	public static final String NAME = "name";
	private static final int AUTHORIZE_ACTIVITY_CODE = 32665;

	private final String appId;
	private String accessToken;
	private long accessExpires;
	private DialogListener authorizeListener;

	public Facebook(String appId) {
		this.appId = appId;
	}

	public void authorize(Activity activity, String[] permissions, DialogListener listener) {
		authorizeListener = listener;
		Intent intent = new Intent(LOGIN_ACTION);
		intent.putExtra("client_id", appId);
		intent.putExtra("scope", TextUtils.join(",", permissions));
		// An unanswered action throws ActivityNotFoundException; the real SDK falls back to its
		// web login dialog.
		activity.startActivityForResult(intent, AUTHORIZE_ACTIVITY_CODE);
	}

	/**
	 * Completes the login with the token, its lifetime in seconds and the account's name that the
	 * login screen answers, or cancels it.
	 */
	public void authorizeCallback(int requestCode, int resultCode, Intent data) {
		if (requestCode != AUTHORIZE_ACTIVITY_CODE || authorizeListener == null) {
			return;
		}
		DialogListener listener = authorizeListener;
		authorizeListener = null;
		if (resultCode != Activity.RESULT_OK) {
			listener.onCancel();
			return;
		}
		String token = data == null ? null : data.getStringExtra(TOKEN);
		if (token == null) {
			listener.onError(new DialogError("The login screen answered no access token"));
			return;
		}
		long expiresIn = data.getLongExtra(EXPIRES, 0);
		setAccessToken(token);
		setAccessExpires(expiresIn == 0 ? 0 : System.currentTimeMillis() + expiresIn * 1000);
		GraphService.addAccount(token, data.getStringExtra(NAME));
		Bundle values = new Bundle();
		values.putString(TOKEN, token);
		values.putLong(EXPIRES, expiresIn);
		listener.onComplete(values);
	}

	public boolean isSessionValid() {
		return accessToken != null && (accessExpires == 0 || System.currentTimeMillis() < accessExpires);
	}

	public String getAccessToken() {
		return accessToken;
	}

	public void setAccessToken(String accessToken) {
		this.accessToken = accessToken;
	}

	public long getAccessExpires() {
		return accessExpires;
	}

	public void setAccessExpires(long accessExpires) {
		this.accessExpires = accessExpires;
	}

	public static interface DialogListener {
		public void onComplete(Bundle values);

		public void onFacebookError(FacebookError e);

		public void onError(DialogError e);

		public void onCancel();
	}
}
