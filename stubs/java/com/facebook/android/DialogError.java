// Part of the Facebook SDK stand-in (see Facebook.java).
package com.facebook.android;

/** A failure of Facebook's login screen. */
public class DialogError extends Throwable {

	private static final long serialVersionUID = 1L;

	/**
	 * The SDK's constructor also takes an error code and failing URL.
	 */
	public DialogError(String message) {
		super(message);
	}
}
