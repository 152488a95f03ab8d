/*
 * Stand-in for the old Facebook SDK's Facebook class (the SDK is not served in a form that works here, and its
 * sign-in needs Facebook's servers). A session is only the token set on it, so no one is signed in unless a test's
 * own call sets one. Sign-in shows a prompt that can only be cancelled; the share dialog reports an error.
 */
package com.facebook.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;

public class Facebook {

	public interface DialogListener {
		void onComplete(Bundle values);

		void onFacebookError(FacebookError e);

		void onError(DialogError e);

		void onCancel();
	}

	private final String mAppId;
	private String mAccessToken;
	private long mAccessExpires;

	public Facebook(String appId) {
		mAppId = appId;
	}

	public boolean isSessionValid() {
		return mAccessToken != null && (mAccessExpires == 0 || System.currentTimeMillis() < mAccessExpires);
	}

	public void authorize(Activity activity, String[] permissions, int activityCode, final DialogListener listener) {
		// Permissions and activityCode are ignored here, while the SDK uses them for the
		// permissions it asks for and the request code of its sign-in activity.
		new AlertDialog.Builder(activity).setTitle("Facebook").setMessage("Sign in to Facebook (" + mAppId + ")")
				.setNegativeButton(android.R.string.cancel, (dialog, which) -> listener.onCancel()).show();
	}

	public void dialog(Context context, String action, Bundle parameters, DialogListener listener) {
		if (!isSessionValid()) {
			listener.onFacebookError(new FacebookError("not signed in"));
		} else {
			listener.onError(new DialogError("Facebook is not reachable", -1, action));
		}
	}

	public String getAccessToken() {
		return mAccessToken;
	}

	public void setAccessToken(String token) {
		mAccessToken = token;
	}

	public long getAccessExpires() {
		return mAccessExpires;
	}

	public void setAccessExpires(long time) {
		mAccessExpires = time;
	}
}
