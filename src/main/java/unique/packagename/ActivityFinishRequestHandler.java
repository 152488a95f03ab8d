/*
 * Process-wide registry of the screens that must close when the app exits. A screen calls init
 * with itself, which adds its handler to a static list. It calls destroy when it goes away, which
 * removes the handler and drops the screen reference. finishAll then walks the list.
 */
package unique.packagename;

import android.app.Activity;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Ties a screen to the app-wide exit request: on finishAll() every open screen whose handler
 * agrees (needFinishOnExit) is finished.
 */
public class ActivityFinishRequestHandler {

	private static final CopyOnWriteArrayList<ActivityFinishRequestHandler> sHandlers = new CopyOnWriteArrayList<ActivityFinishRequestHandler>();

	private Activity mActivity;

	public void init(Activity activity) {
		mActivity = activity;
		sHandlers.addIfAbsent(this);
	}

	public void destroy() {
		sHandlers.remove(this);
		mActivity = null;
	}

	/**
	 * Subclasses return false to keep their screen open on exit.
	 */
	protected boolean needFinishOnExit() {
		return true;
	}

	/** Finishes the open screens that close on exit. Call on the main thread. */
	public static void finishAll() {
		for (ActivityFinishRequestHandler handler : sHandlers) {
			Activity activity = handler.mActivity;
			// Screens that are already finishing are skipped, so finish is not requested twice.
			if (activity != null && !activity.isFinishing() && handler.needFinishOnExit()) {
				activity.finish();
			}
		}
	}
}
