/*
 * Stand-in for PinEntryEditText (com.alimuzaffar.lib:pinentryedittext 1.x, the support-library line;
 * only an AndroidX build is served): an EditText for a PIN of android:maxLength characters (4 when
 * unset) that tells its listener once the PIN is complete. Drawn as a plain EditText. Only the
 * members the app calls.
 */
package com.alimuzaffar.lib.pin;

import android.content.Context;
import android.support.v7.widget.AppCompatEditText;
import android.util.AttributeSet;
import android.view.inputmethod.InputMethodManager;

public class PinEntryEditText extends AppCompatEditText {

	public interface OnPinEnteredListener {
		void onPinEntered(CharSequence str);
	}

	private int mNumChars = 4;
	private OnPinEnteredListener mOnPinEnteredListener;

	public PinEntryEditText(Context context) {
		super(context);
	}

	public PinEntryEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
		mNumChars = attrs.getAttributeIntValue("http://schemas.android.com/apk/res/android", "maxLength", 4);
	}

	public void setOnPinEnteredListener(OnPinEnteredListener listener) {
		mOnPinEnteredListener = listener;
	}

	/** Takes the focus, puts the cursor at the end and shows the keyboard. */
	public void focus() {
		requestFocus();
		setSelection(getText().length());
		InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		if (imm != null) {
			imm.showSoftInput(this, 0);
		}
	}

	@Override
	protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
		super.onTextChanged(text, start, lengthBefore, lengthAfter);
		if (mOnPinEnteredListener != null && text.length() == mNumChars) {
			mOnPinEnteredListener.onPinEntered(getText());
		}
	}
}
