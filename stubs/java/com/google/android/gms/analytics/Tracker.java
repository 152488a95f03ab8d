/*
 * Stand-in for Google Analytics' Tracker (play-services-analytics, which needs AndroidX here):
 * keeps the current screen name and writes each hit to the log instead of sending it.
 */
package com.google.android.gms.analytics;

import java.util.Map;

public class Tracker {

	private String mScreenName;

	public void setScreenName(String screenName) {
		mScreenName = screenName;
	}

	public void send(Map<String, String> params) {
		android.util.Log.d("Tracker", "screen " + mScreenName + ": " + params);
	}
}
