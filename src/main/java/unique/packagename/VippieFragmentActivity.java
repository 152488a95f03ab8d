/*
 * FragmentActivity base with the same window setup, start-listener notification and finish-handler
 * lifecycle as the other base screens. onResume marks the application foreground and then reports
 * a screen view named after the concrete class to the analytics tracker. onPause clears the
 * foreground flag and notifies registered listeners when the activity is finishing.
 */
package unique.packagename;

import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.jalvatra.util.Log;

import unique.packagename.ui.IActivity;

public class VippieFragmentActivity extends FragmentActivity implements IActivity {
	
    private ActivityListeners mListeners = new ActivityListeners();
    /**
     * A plain handler with no override of needFinishOnExit, so subclasses cannot veto finishing
     * through it.
     */
    private final ActivityFinishRequestHandler finishRequestHandler = new ActivityFinishRequestHandler(); 

    /**
     * Static listener shared by all instances of this class, replaced by each
     * setActivityStartListener call.
     */
    private static IActivityStartListener sActivityStartListener;

    public static void setActivityStartListener(IActivityStartListener listener) {
        sActivityStartListener = listener;
    }

    public static void notifyActivityStarted() {
    	final IActivityStartListener listener = sActivityStartListener;
        if (listener != null) {
            listener.onActivityStarted();
        }
    }
    
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN | WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		getWindow().setFormat(PixelFormat.RGBA_8888);
		notifyActivityStarted();
		finishRequestHandler.init(this);
	}
	
	@Override
    public void onResume() {
		VippieApplication.setApplicationForeground(true);
		super.onResume();
		// Sent after super.onResume so every return to this screen counts as one screen view.
		storeAnaliticsData();
	}

	public void storeAnaliticsData() {
		// Any Throwable, including a null tracker, is logged so analytics never breaks resuming.
		try {
			Tracker tracker = VippieApplication.getTracker();
	        tracker.setScreenName(getClass().getName());
	        tracker.send(new HitBuilders.ScreenViewBuilder().build());
		}
		catch (Throwable t) {
			Log.e("VippieFragmentActivity", t);
		}
	}


	
	@Override
	public void onDestroy() {
		finishRequestHandler.destroy();
		super.onDestroy();
	}

	
	@Override
    public void onPause() {
    	super.onPause();
        if (isFinishing()) {
            mListeners.notifyOnFinish(this);
        }
        VippieApplication.setApplicationForeground(false);
    }
    
	@Override
	public void addActivityListener(IActivityListener listener) {
		mListeners.add(listener);
	}

	@Override
	public void removeActivityListener(IActivityListener listener) {
		mListeners.remove(listener);
	}
	
    /**
     * Without a focused view the call throws; it is caught and logged and the keyboard stays as it
     * is.
     */
    protected void hideKeyboard() {
    	try {
    		InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
    		if(imm != null)
                imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
    	}
    	catch(Exception e) {
    		com.jalvatra.util.Log.e("Problem hiding keyboard, will not hide", e);
    	}
    }

	@Override
	public Context getContext() {
		return this;
	}

}
