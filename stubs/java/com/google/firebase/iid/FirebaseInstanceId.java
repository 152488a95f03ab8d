/*
 * Stand-in for com.google.firebase.iid.FirebaseInstanceId (Firebase is not served here and its
 * tokens come from Google's servers): one random push token for this install of the process.
 */
package com.google.firebase.iid;

import java.util.UUID;

public class FirebaseInstanceId {

	private static final FirebaseInstanceId sInstance = new FirebaseInstanceId();
	private final String mToken = UUID.randomUUID().toString();

	public static FirebaseInstanceId getInstance() {
		return sInstance;
	}

	/**
	 * Never null here, while Firebase's getToken returns null until a token has been fetched.
	 */
	public String getToken() {
		return mToken;
	}
}
