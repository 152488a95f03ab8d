/*
 * Stand-in for the barcode-reader helper of Google's android-vision sample (not a published
 * artifact; its capture screen drives the camera through play-services-vision, which is not served).
 * startBarCodeForResult asks for a capture screen by an Intent action; whatever answers returns the
 * scanned text as the "Barcode" extra, which handleResult hands back. Only the members the app calls.
 */
package com.google.android.gms.samples.vision.barcodereader;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;

public class BarcodeHelper {

	public static final String ACTION_CAPTURE = "com.google.android.gms.samples.vision.barcodereader.CAPTURE";
	public static final String EXTRA_AUTO_FOCUS = "AutoFocus";
	public static final String EXTRA_QR_ONLY = "QrOnly";
	public static final String EXTRA_INFO = "Info";
	public static final String EXTRA_BARCODE = "Barcode";
	public static final int RC_BARCODE_CAPTURE = 9001;

	/** A scanned code. */
	public static class Barcode {
		public final String displayValue;

		public Barcode(String displayValue) {
			this.displayValue = displayValue;
		}
	}

	/** The outcome of a capture: handled when the result was the capture's, with a code or not. */
	public static class BarcodeWrapper {
		private final boolean mHandled;
		private final Barcode mBarcode;

		BarcodeWrapper(boolean handled, Barcode barcode) {
			mHandled = handled;
			mBarcode = barcode;
		}

		public boolean isHandled() {
			return mHandled;
		}

		public boolean hasBarcode() {
			return mBarcode != null;
		}

		public Barcode getBarcode() {
			return mBarcode;
		}
	}

	public static class Builder {
		private final Fragment mFragment;
		private boolean mAutoFocus;
		private boolean mQrOnly;
		private String mInfo;

		public Builder(Fragment fragment) {
			mFragment = fragment;
		}

		public Builder withAutoFocus(boolean autoFocus) {
			mAutoFocus = autoFocus;
			return this;
		}

		public Builder withQROnly(boolean qrOnly) {
			mQrOnly = qrOnly;
			return this;
		}

		public Builder withInfo(String info) {
			mInfo = info;
			return this;
		}

		public BarcodeHelper build() {
			return new BarcodeHelper(this);
		}
	}

	private final Builder mBuilder;

	private BarcodeHelper(Builder builder) {
		mBuilder = builder;
	}

	public void startBarCodeForResult() {
		Intent intent = new Intent(ACTION_CAPTURE).putExtra(EXTRA_AUTO_FOCUS, mBuilder.mAutoFocus)
				.putExtra(EXTRA_QR_ONLY, mBuilder.mQrOnly).putExtra(EXTRA_INFO, mBuilder.mInfo);
		mBuilder.mFragment.startActivityForResult(intent, RC_BARCODE_CAPTURE);
	}

	public static BarcodeWrapper handleResult(int requestCode, int resultCode, Intent data) {
		if (requestCode != RC_BARCODE_CAPTURE) {
			return new BarcodeWrapper(false, null);
		}
		String value = resultCode == Activity.RESULT_OK && data != null ? data.getStringExtra(EXTRA_BARCODE) : null;
		return new BarcodeWrapper(true, value == null ? null : new Barcode(value));
	}
}
