/*
 * An EditText subclass whose constructors pass straight through, so XML layouts and code can
 * create it like an EditText.
 */
package unique.packagename.widget;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.EditText;

/**
 * Widget style EditText, the base of the app's input fields.
 */
public class MainEditText extends EditText {

	public MainEditText(Context context) {
		super(context);
	}

	public MainEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public MainEditText(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * EditText has this constructor only from Lollipop (API 21), so it must not be called on older
	 * systems.
	 */
	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	public MainEditText(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
		super(context, attrs, defStyle, defStyleRes);
	}
}
