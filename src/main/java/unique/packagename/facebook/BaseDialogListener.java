/*
 * Both error callbacks log the cause and show the same short toast on the held activity, so every
 * dialog using this listener reports a failure in the same way.
 */
package unique.packagename.facebook;

import android.app.Activity;
import android.widget.Toast;

import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;
import com.jalvatra.util.Log;

import unique.packagename.R;

/**
 * A Facebook dialog listener of a screen: errors are logged and told to the user, a cancel does
 * nothing; subclasses handle onComplete.
 */
public abstract class BaseDialogListener implements Facebook.DialogListener {

	protected final Activity mActivity;

	public BaseDialogListener(Activity activity) {
		mActivity = activity;
	}

	@Override
	public void onFacebookError(FacebookError e) {
		Log.e("Facebook error", e);
		Toast.makeText(mActivity, R.string.facebook_post_on_wall_not_done, Toast.LENGTH_SHORT).show();
	}

	@Override
	public void onError(DialogError e) {
		Log.e("Facebook dialog error", e);
		Toast.makeText(mActivity, R.string.facebook_post_on_wall_not_done, Toast.LENGTH_SHORT).show();
	}

	/**
	 * A cancel is not treated as a failure, so no toast is shown.
	 */
	@Override
	public void onCancel() {
	}
}
