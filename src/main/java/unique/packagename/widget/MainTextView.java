/*
 * A TextView that lets ClickableSpan links react to touch by locating the span under the finger
 * itself. The constructors call init, which, like setCustomFont, has an empty body here.
 * onTouchEvent maps the touch point through the layout to a character offset. It fires the span
 * there on release and selects its range on press.
 */
package unique.packagename.widget;

import android.content.Context;
import android.graphics.Typeface;
import android.text.Layout;
import android.text.Selection;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannedString;
import android.text.style.ClickableSpan;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.TextView;

/**
 * Widget style TextView<br>
 * handles clicks on clickable spans
 * 
 * 
 */
public class MainTextView extends TextView {

	private static Typeface mTypeface;

	public MainTextView(Context context) {
		super(context);
		if (isInEditMode() == false) {
			init();
		}
	}

	public MainTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		if (isInEditMode() == false) {
			init();
		}
	}

	public MainTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		if (isInEditMode() == false) {
			init();
		}
	}
	
	public void init(){
	}

	public static void setCustomFont(TextView inputTextView) {
	}

	
	
	@Override
    public boolean onTouchEvent(MotionEvent event) {

		CharSequence text = this.getText();
	    // Only SpannedString text is checked. It is copied into a SpannableString because
	    // Selection needs a Spannable.
	    if (text instanceof SpannedString) {
	        Spannable spannable = new SpannableString((SpannedString) text);
	        int action = event.getAction();

	        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_DOWN) {
	            int x = (int) event.getX();
	            int y = (int) event.getY();

	            // Moves from view to layout coordinates. Example: x=50 with left padding 10 and
	            // scroll 0 gives 40.
	            x -= this.getTotalPaddingLeft();
	            y -= this.getTotalPaddingTop();

	            x += this.getScrollX();
	            y += this.getScrollY();

	            Layout layout = this.getLayout();
	            int line = layout.getLineForVertical(y);
	            int off = layout.getOffsetForHorizontal(line, x);

	            // Looks up spans covering that exact offset; if several match, only the first is
	            // used.
	            ClickableSpan[] link = spannable.getSpans(off, off, ClickableSpan.class);
	            if (link.length != 0) {
	                if (action == MotionEvent.ACTION_UP) {
	                    link[0].onClick(this);
	                } else if (action == MotionEvent.ACTION_DOWN) {
	                    Selection.setSelection(spannable, spannable.getSpanStart(link[0]), spannable.getSpanEnd(link[0]));
	                }
	                // Consumes presses and releases on a link, so super does not see them. Touches
	                // elsewhere, or on other text types, go to super.
	                return true;
	            }
	        }
	    }
	    return super.onTouchEvent(event);
	}

}
