/*
 * Stand-in for the old Facebook SDK's FacebookError (see Facebook): an error Facebook answered with.
 */
package com.facebook.android;

public class FacebookError extends RuntimeException {

	/**
	 * Only the message constructor here; the SDK's FacebookError also takes an error type and
	 * code.
	 */
	public FacebookError(String message) {
		super(message);
	}
}
