/*
 * Single-method interface through which a fragment supplies its display title.
 */
package unique.packagename;

import android.content.Context;

/**
 * A page of the app's screens: gives the title its host shows for it.
 */
public interface IVippieFragment {

	String getName(Context context);
}
