/*
 * Switches spanned text to the typeface that CheckedTextView.getCustomTypeface returns.
 */
package unique.packagename.ui;

import android.text.TextPaint;
import android.text.style.MetricAffectingSpan;

import unique.packagename.widget.CheckedTextView;

/**
 * Draws the spanned text in the app's own font.
 */
public class TypefaceSpan extends MetricAffectingSpan {

	/**
	 * The typeface is set while measuring as well as while drawing, so layout widths fit the
	 * glyphs that are drawn.
	 */
	@Override
	public void updateMeasureState(TextPaint paint) {
		paint.setTypeface(CheckedTextView.getCustomTypeface());
	}

	@Override
	public void updateDrawState(TextPaint paint) {
		paint.setTypeface(CheckedTextView.getCustomTypeface());
	}
}
