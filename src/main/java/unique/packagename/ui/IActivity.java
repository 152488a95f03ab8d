/*
 * Lets other code register listeners on one of the app's screens and reach that screen's Context
 * through an interface.
 */
package unique.packagename.ui;

import android.content.Context;

import unique.packagename.IActivityListener;

/**
 * What the app's base screens offer: listeners told when the screen finishes.
 */
public interface IActivity {

	void addActivityListener(IActivityListener listener);

	void removeActivityListener(IActivityListener listener);

	Context getContext();
}
