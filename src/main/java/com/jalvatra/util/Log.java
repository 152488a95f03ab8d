/*
 * Thin wrapper over android.util.Log that writes every message under the single TAG, with one
 * method per level and optional throwables.
 */
package com.jalvatra.util;

/**
 * Application log: every message goes to android.util.Log under one tag.
 */
public class Log {

	public static final String TAG = "Rinboo";

	public static void v(String msg) {
		// String.valueOf turns a null message into the text "null" before it is logged.
		android.util.Log.v(TAG, String.valueOf(msg));
	}

	public static void d(String msg) {
		android.util.Log.d(TAG, String.valueOf(msg));
	}

	public static void i(String msg) {
		android.util.Log.i(TAG, String.valueOf(msg));
	}

	public static void w(String msg) {
		android.util.Log.w(TAG, String.valueOf(msg));
	}

	public static void w(String msg, Throwable tr) {
		android.util.Log.w(TAG, String.valueOf(msg), tr);
	}

	public static void e(String msg) {
		android.util.Log.e(TAG, String.valueOf(msg));
	}

	public static void e(Throwable tr) {
		// With no message given, the throwable's own string form serves as the message.
		android.util.Log.e(TAG, String.valueOf(tr), tr);
	}

	public static void e(String msg, Throwable tr) {
		android.util.Log.e(TAG, String.valueOf(msg), tr);
	}
}
