/*
 * Callback for a screen finishing, held by ActivityListeners.
 */
package unique.packagename;

import android.app.Activity;

/**
 * Told when the screen it was added to finishes.
 */
public interface IActivityListener {

	void onActivityFinish(Activity activity);
}
