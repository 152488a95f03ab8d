/*
 * Stand-in for the old Facebook SDK's DialogError (see Facebook): a dialog that could not be shown.
 */
package com.facebook.android;

public class DialogError extends Throwable {

	/**
	 * Kept without getters here, unlike the SDK's getErrorCode and getFailingUrl.
	 */
	private final int mErrorCode;
	private final String mFailingUrl;

	public DialogError(String message, int errorCode, String failingUrl) {
		super(message);
		mErrorCode = errorCode;
		mFailingUrl = failingUrl;
	}
}
