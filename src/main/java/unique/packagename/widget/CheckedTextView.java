package unique.packagename.widget;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

import unique.packagename.VippieApplication;

/**
 * Widget style CheckedTextView<br>
 * return getCustomTypeface() function to get font
 * 
 * 
 */
public class CheckedTextView extends android.widget.CheckedTextView {

	/**
	 * Shared by every instance, so the font asset is read once per process, on first use.
	 */
	private static Typeface mTypeface;

	public CheckedTextView(Context context) {
		super(context);
		// Font loading is skipped in the layout editor preview.
		if (isInEditMode() == false) {
			init();
		}
	}

	public CheckedTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		if (isInEditMode() == false) {
			init();
		}
	}

	public CheckedTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		if (isInEditMode() == false) {
			init();
		}
	}

	public void init() {
		setCustomFont(this);
	}

	/**
	 * Set font Gothic for TextView
	 * 
	 * @param inputTextView
	 */
	public static void setCustomFont(TextView inputTextView) {

		Typeface font = getCustomTypeface();

		// Passing the current style keeps bold or italic set on the view. Calling
		// setTypeface(font) alone would take the style of the loaded font instead.
		if (inputTextView.getTypeface() != null) {
			inputTextView.setTypeface(font, inputTextView.getTypeface()
					.getStyle());
		} else {
			inputTextView.setTypeface(font);
		}
	}

	/**
	 * get font Gothic
	 * 
	 * @return the Gothic typeface, loaded once and cached
	 */
	public static Typeface getCustomTypeface() {

		if (mTypeface == null) {
			// load font from assets
			mTypeface = Typeface.createFromAsset(VippieApplication
					.getAssetsManager(), "fonts/GOTHIC.TTF");
		}
		return mTypeface;
	}

}
