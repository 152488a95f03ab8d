/*
 * Plain Activity base without an action bar that mirrors the setup of the AppCompat variant.
 * onCreate fixes the soft-input mode and pixel format, notifies the static start listener,
 * initialises the finish handler and tints the status bar. Unlike the AppCompat base it always
 * toggles the application foreground flag in onPause and onResume, and a pause while finishing
 * notifies registered activity listeners.
 */
package unique.packagename;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;

import com.jalvatra.util.Log;

import unique.packagename.ui.IActivity;

public class VippieActivity extends Activity implements IActivity {

    private ActivityListeners mListeners = new ActivityListeners();

	/**
	 * API level 21 (Lollipop), which added Window.setStatusBarColor; it also feeds the TargetApi
	 * annotation below.
	 */
	public static final int minSDKversionTosetStatusBarColor = 21;
	
	/**
	 * needFinishOnExit defers to needFinishOnDialerExit, which subclasses override to return
	 * false.
	 */
	private final ActivityFinishRequestHandler finishRequestHandler = new ActivityFinishRequestHandler() {

		@Override
		protected boolean needFinishOnExit() {
			return needFinishOnDialerExit(this);
		}
    };

	protected boolean needFinishOnDialerExit(final ActivityFinishRequestHandler f) {
		return true;
	}
	
    /**
     * A single static listener for all instances of this class, separate from the ones in the
     * other base activities.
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
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN | WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		getWindow().setFormat(PixelFormat.RGBA_8888);
		notifyActivityStarted();
		// Paired with destroy in onDestroy, which runs before super.onDestroy.
		finishRequestHandler.init(this);
		setStatusBarColor();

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
        if (isFinishing()) {
            mListeners.notifyOnFinish(this);
        }
        // Cleared after super.onPause on every pause, and set again before super.onResume.
        VippieApplication.setApplicationForeground(false);
    }
    
    @Override
    protected void onResume() {
        VippieApplication.setApplicationForeground(true);
        super.onResume();
    }
    
	@Override
	public void addActivityListener(IActivityListener listener) {
		mListeners.add(listener);
	}

	@Override
	public void removeActivityListener(IActivityListener listener) {
		mListeners.remove(listener);
	}
	


    public void hideKeyboard() {
    	hideKeyboard(this);
    }
    
    
    /**
     * A null current focus throws inside the try; the exception is logged and the keyboard stays
     * shown.
     */
    public static void hideKeyboard(Activity ctx) {
    	try {
    		InputMethodManager imm = (InputMethodManager)ctx.getSystemService(Context.INPUT_METHOD_SERVICE);
    		if(imm != null)
                imm.hideSoftInputFromWindow(ctx.getCurrentFocus().getWindowToken(), 0);
    	}
    	catch(Exception e) {
    		com.jalvatra.util.Log.e("Problem hiding keyboard, will not hide", e);
    	}
    }

	@TargetApi(minSDKversionTosetStatusBarColor)
	private void setStatusBarColor(){
		// On older devices nothing is changed; on newer ones translucency is cleared and the bar
		// background drawing enabled so the action_bar colour is shown.
		if(Build.VERSION.SDK_INT >= minSDKversionTosetStatusBarColor) {
			Window window = getWindow();
			window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
			window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
			window.setStatusBarColor(ContextCompat.getColor(this, R.color.action_bar));
		}
	}

    @Override
    public Context getContext() {
        return this;
    }
}
