/*
 * A ListActivity base that reports each creation to one start listener kept in a static field,
 * shared by every instance of this class. It also ties a finish-request handler to the activity's
 * lifetime, starting it in onCreate and releasing it in onDestroy. Resume and pause set and clear
 * the application's foreground flag. Activity listeners are accepted but ignored, and getContext
 * returns the activity itself.
 */
package unique.packagename;

import android.app.ListActivity;
import android.content.Context;
import android.os.Bundle;
import android.view.inputmethod.InputMethodManager;

import com.jalvatra.util.Log;

import unique.packagename.ui.IActivity;

/**
 * Extension of ListActivity.
 *
 */
public class VippieListActivity extends ListActivity implements IActivity {

	private final ActivityFinishRequestHandler finishRequestHandler = new ActivityFinishRequestHandler();

	/**
	 * One listener for the whole class, not one per activity; each call to the setter replaces the
	 * previous one, and null turns notifications off.
	 */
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

		notifyActivityStarted();

		// Paired with destroy in onDestroy, so the handler lives exactly as long as this activity.
		finishRequestHandler.init(this);
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onResume() {
		super.onResume();
		VippieApplication.setApplicationForeground(true);
	}
	
	@Override
	protected void onPause() {
		// The flag is cleared before super.onPause, so it is already false while the platform
		// pauses the activity.
		VippieApplication.setApplicationForeground(false);
		super.onPause();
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
	public void addActivityListener(IActivityListener phoneStateChangeListener) {
		//ignored
	}

	@Override
	public void removeActivityListener(IActivityListener phoneStateChangeListener) {
		//ignored
	}

	@Override
	public Context getContext() {
		return this;
	}
	
	/**
	 * Allows to hide software keyboard.
	 * It will hide keyboard only if focused view has token.
	 */
	protected void hideKeyboard(){
		try {
			InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
			if (imm != null) {
				// getCurrentFocus returns null when no view has focus; the resulting exception is
				// caught below, logged, and the keyboard is left as it is.
				imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
			}
		} catch (Exception ex) {
			Log.e("Problem hiding keyboard, will not hide", ex);
		}
	}

}
