/*
 * Per-screen set of IActivityListener objects, each told once per notifyOnFinish call. Null and
 * duplicate listeners are ignored, and the copy-on-write list lets a listener remove itself while
 * being notified.
 */
package unique.packagename;

import android.app.Activity;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The listeners added to one screen.
 */
public class ActivityListeners {

	private final CopyOnWriteArrayList<IActivityListener> mListeners = new CopyOnWriteArrayList<IActivityListener>();

	public void add(IActivityListener listener) {
		if (listener != null) {
			mListeners.addIfAbsent(listener);
		}
	}

	public void remove(IActivityListener listener) {
		mListeners.remove(listener);
	}

	public void notifyOnFinish(Activity activity) {
		for (IActivityListener listener : mListeners) {
			listener.onActivityFinish(activity);
		}
	}
}
