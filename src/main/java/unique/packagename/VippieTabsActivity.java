/*
 * A TabActivity base that, on creation, sets the window to pan for the soft keyboard, keep the
 * keyboard hidden and use RGBA_8888 pixels. It then reports the start to a start listener in a
 * static field shared by every instance, and starts a finish-request handler that onDestroy
 * releases. Unlike the list variant, it keeps real activity listeners and tells them about
 * finishing from onPause. Resume sets the application's foreground flag and pause clears it.
 */
package unique.packagename;

import android.app.TabActivity;
import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.view.WindowManager;

import unique.packagename.ui.IActivity;

/**
 * Extension of TabActivity.
 *
 */
public class VippieTabsActivity extends TabActivity implements IActivity {

	/**
	 * Listeners added through addActivityListener; they are told only when the activity pauses
	 * because it is finishing.
	 */
	private ActivityListeners mListeners = new ActivityListeners();
	private final ActivityFinishRequestHandler finishRequestHandler = new ActivityFinishRequestHandler();

	private static IActivityStartListener sActivityStartListener;
	
	/**
	 * Sets the start listener, which is shared by all instances.
	 * @param activityStartListener a listener, can be null
	 */
	public static void setActivityStartListener(IActivityStartListener activityStartListener) {
		sActivityStartListener = activityStartListener;
	}
	
	/**
	 * Notifies listener about activity start.
	 */
	public static void notifyActivityStarted() {
		if(sActivityStartListener != null) {
			sActivityStartListener.onActivityStarted();
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// ADJUST_PAN moves the window instead of resizing the tabs, and STATE_ALWAYS_HIDDEN keeps
		// the keyboard closed when the window gets focus.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN
				| WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		getWindow().setFormat(PixelFormat.RGBA_8888);
		notifyActivityStarted();

		finishRequestHandler.init(this);
	}
	
	
	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		finishRequestHandler.destroy();
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// A pause caused by another activity covering this one does not notify listeners; only a
		// pause on the way to being destroyed does.
		if (isFinishing()) {
			mListeners.notifyOnFinish(this);
		}
		VippieApplication.setApplicationForeground(false);
	}

	@Override
	protected void onResume() {
		// The flag is set before super.onResume, so code running during the resume already sees
		// the application as foreground.
		VippieApplication.setApplicationForeground(true);
		super.onResume();
	}

	@Override
	public void addActivityListener(IActivityListener activityListener) {
		mListeners.add(activityListener);
	}
	
	@Override
	public void removeActivityListener(IActivityListener activityListener) {
		mListeners.remove(activityListener);
	}

	@Override
	public Context getContext() {
		return this;
	}
}
