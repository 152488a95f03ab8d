/*
 * A Handler built on the main looper, so its messages run on the main thread whichever thread
 * creates it.
 */
package unique.packagename.util;

import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;

/**
 * A fragment's Handler on the main thread, for work the fragment posts to its views.
 */
public class FragmentHandler extends Handler {

	public FragmentHandler(Fragment fragment) {
		super(Looper.getMainLooper());
	}
}
