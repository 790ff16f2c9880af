// Part of the Facebook SDK stand-in (see Facebook.java).
package com.facebook.android;

/** An error answered by the Graph service. */
public class FacebookError extends RuntimeException {

	private static final long serialVersionUID = 1L;

	/**
	 * The SDK's error also carries a type and code.
	 */
	public FacebookError(String message) {
		super(message);
	}
}
