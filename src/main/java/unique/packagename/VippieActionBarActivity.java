/*
 * Abstract AppCompat base screen that shares setup and lifecycle bookkeeping with its subclasses.
 * onCreate fixes the soft-input mode and pixel format, notifies the static start listener,
 * initialises the finish handler and turns the action bar into an up button titled with getName.
 * onPause and onResume toggle the application foreground flag when
 * isActivityInScopeOfRegisteredUser allows it, and a pause while finishing notifies registered
 * activity listeners. The home menu item is routed to onBackPressed.
 */
package unique.packagename;

import android.app.Activity;
import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.ViewConfiguration;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;

import com.jalvatra.util.Log;

import java.lang.reflect.Field;

import unique.packagename.ui.IActivity;

public abstract class VippieActionBarActivity extends AppCompatActivity implements
        IActivity {

    /**
     * Listeners added through addActivityListener are notified only from onPause, and only when
     * the activity is finishing.
     */
    private ActivityListeners mListeners = new ActivityListeners();

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }


    /**
     * The handler asks needFinishOnDialerExit whether to finish; subclasses override that method
     * to return false and keep the screen alive.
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
     * One static listener shared by every instance of this class; each setActivityStartListener
     * call replaces the previous one, and null disables notification.
     */
    private static IActivityStartListener sActivityStartListener;



    public static void setActivityStartListener(IActivityStartListener listener) {
        sActivityStartListener = listener;
    }

    public static void notifyActivityStarted() {
    	// Copied to a local so the null check and the call use the same listener even if it is
    	// replaced meanwhile.
    	final IActivityStartListener listener = sActivityStartListener;
        if (listener != null) {
            listener.onActivityStarted();
        }
    }

    /**
     * Subclasses return false to keep this screen from changing the application foreground flag in
     * onPause and onResume.
     */
    protected boolean isActivityInScopeOfRegisteredUser() {
        return true;
    }
        
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		applyHardwareMenuButtonHack();
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN | WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		getWindow().setFormat(PixelFormat.RGBA_8888);
		notifyActivityStarted();
		// Initialised with this activity here and destroyed in onDestroy before super.onDestroy.
		finishRequestHandler.init(this);
		setupActionBar();

	}

	protected void setupActionBar() {
		if(getSupportActionBar()!=null) {
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			getSupportActionBar().setHomeButtonEnabled(true);
			// The title comes from the abstract getName; a null name leaves the existing title.
			setActionBarTitle(getName());
		}
	}


    private void applyHardwareMenuButtonHack() {
    	try
    	{
        	ViewConfiguration config = ViewConfiguration.get(this);
        	// Uses reflection to set the private static field to false so ViewConfiguration
        	// reports no permanent menu key; any failure, such as a missing field, is logged and
        	// ignored.
        	Field menuKeyField = ViewConfiguration.class.getDeclaredField("sHasPermanentMenuKey");
        	if(menuKeyField != null)
        	{
            	menuKeyField.setAccessible(true);
            	menuKeyField.setBoolean(config, false);
        	}
    	}
    	catch(Exception e) {
    		com.jalvatra.util.Log.e("Error on hardwareMenuButton hack");
    	}
	}


	@Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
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
        if (isActivityInScopeOfRegisteredUser()) {
            VippieApplication.setApplicationForeground(false);
        }
    }
    
    @Override
    public void onResume() {
        // The foreground flag is set before super.onResume, while onPause clears it after
        // super.onPause.
        if (isActivityInScopeOfRegisteredUser()) {
            VippieApplication.setApplicationForeground(true);
        }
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
     * When nothing has focus, getCurrentFocus returns null, the exception is caught and logged,
     * and the keyboard stays as it is.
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


    /**
     * Returns null for any activity that is not of this type, so callers must check the result.
     */
    protected ActionBar getMyActionBar(FragmentActivity activity) {
        if( activity instanceof  VippieActionBarActivity ) {
            return ( (VippieActionBarActivity)activity ).getSupportActionBar();
        }
        return null;
    }

    public void setActionBarTitle(String value) {
        ActionBar actionBar = getSupportActionBar();
        if(value != null && actionBar !=null) {
            getSupportActionBar().setTitle(value);
        }
    }

    public abstract String getName();

    @Override
    public Context getContext() {
        return this;
    }
}
