// Part of the Facebook SDK stand-in (see Facebook.java): requests are answered off the UI thread by
// the in-memory GraphService.
package com.facebook.android;

import android.os.Bundle;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;

import org.json.JSONException;

public class AsyncFacebookRunner {

	private final Facebook facebook;

	public AsyncFacebookRunner(Facebook facebook) {
		this.facebook = facebook;
	}

	public void request(String graphPath, Bundle parameters, RequestListener listener) {
		request(graphPath, parameters, "GET", listener, null);
	}

	public void request(final String graphPath, final Bundle parameters, final String httpMethod,
			final RequestListener listener, final Object state) {
		new Thread() {
			@Override
			public void run() {
				String token = parameters.containsKey(Facebook.TOKEN) ? parameters.getString(Facebook.TOKEN) : facebook.getAccessToken();
				String response = GraphService.request(token, graphPath, httpMethod, parameters);
				try {
					// Unlike the SDK, which hands every answer to onComplete for the listener to
					// parse, this stub parses first and routes Graph errors to onFacebookError.
					Util.parseJson(response);
					listener.onComplete(response, state);
				} catch (FacebookError e) {
					listener.onFacebookError(e, state);
				} catch (JSONException e) {
					listener.onIOException(new IOException(e.getMessage()), state);
				}
			}
		}.start();
	}

	public static interface RequestListener {
		public void onComplete(String response, Object state);

		public void onIOException(IOException e, Object state);

		public void onFileNotFoundException(FileNotFoundException e, Object state);

		public void onMalformedURLException(MalformedURLException e, Object state);

		public void onFacebookError(FacebookError e, Object state);
	}
}
