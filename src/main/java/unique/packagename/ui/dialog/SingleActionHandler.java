/*
 * Keeps the uptime of the last accepted click and refuses any click that arrives less than
 * MIN_INTERVAL_MS after it.
 */
package unique.packagename.ui.dialog;

import android.os.SystemClock;
import android.view.View;

/**
 * Lets one click through and swallows those that follow within a short time, so a double tap
 * does not run a dialog's action twice.
 */
public class SingleActionHandler {

	private static final long MIN_INTERVAL_MS = 500;

	private long mLastAction;

	public boolean canPerform(View view) {
		long now = SystemClock.uptimeMillis();
		// A refused click doesn't move mLastAction, so clicks at 1000, 1300 and 1600 ms pass, fail
		// and pass.
		if (mLastAction != 0 && now - mLastAction < MIN_INTERVAL_MS) {
			return false;
		}
		mLastAction = now;
		return true;
	}
}
