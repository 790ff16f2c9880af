/*
 * Base for a sharing service that holds the context, a user name and optional share and login
 * listeners. Subclasses implement login, login state, naming, sharing a photo or video, and
 * handling activity results.
 */
package com.raldelin.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

public abstract class SharingOption {

	public enum ShareContent {
		PHOTO, VIDEO
	}

	public static interface ShareListener {
		public void onShareFail(String message);

		public void onShareSucceded();
	}

	public static interface UserLoginListener {
		public void onLoginFailed(String message);

		public void onLoginSucceded();
	}

	/**
	 * Not assigned here; setting it is left to subclasses.
	 */
	protected String userName;
	protected Context context;
	/**
	 * Both listeners stay null until their setters are called.
	 */
	protected UserLoginListener userLoginListener = null;
	protected ShareListener shareListener = null;

	public SharingOption(Context context) {
		this.context = context;
	}

	public void setShareListener(ShareListener shareListener) {
		this.shareListener = shareListener;
	}

	public ShareListener getShareListener() {
		return shareListener;
	}

	public void setUserLoginListener(UserLoginListener userLoginListener) {
		this.userLoginListener = userLoginListener;
	}

	public UserLoginListener getUserLoginListener() {
		return userLoginListener;
	}

	public abstract void callback(int requestCode, int resultCode, Intent data);
	public abstract void login(Activity activity);
	public abstract Boolean isUserLoggedIn();
	public abstract String getUserName();
	public abstract String getServiceName();
	public abstract void share(String description, ShareContent shareContent);
}
