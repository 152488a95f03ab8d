/*
 * Stand-in for the old Facebook SDK's AsyncFacebookRunner (see Facebook): runs no request, as no one is signed in.
 */
package com.facebook.android;

public class AsyncFacebookRunner {

	private final Facebook mFacebook;

	public AsyncFacebookRunner(Facebook facebook) {
		mFacebook = facebook;
	}
}
