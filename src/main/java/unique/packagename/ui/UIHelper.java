/*
 * Converts dp to whole pixels using the display metrics of the context's resources.
 */
package unique.packagename.ui;

import android.content.Context;
import android.util.TypedValue;

/**
 * Screen measures.
 */
public class UIHelper {

	/** dp in pixels of this screen, rounded. */
	public static int getDpAsPx(Context context, int dp) {
		// For example, 3 dp at density 1.5 is 4.5, which Math.round makes 5.
		return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
				context.getResources().getDisplayMetrics()));
	}
}
