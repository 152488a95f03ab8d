package unique.packagename.facebook;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Bundle;
import android.widget.Toast;

import com.facebook.android.AsyncFacebookRunner;
import com.facebook.android.Facebook;

import unique.packagename.R;
import unique.packagename.VippieApplication;
import unique.packagename.features.tellfriend.TellFriendUtils;
import unique.packagename.settings.SettingsEditor;

public class FacebookUtility {

	/**
	 * Created on first use by getInstance and reused for the life of the process.
	 */
	private static FacebookUtility mFacebookUtility;
	private Facebook mFacebook;
	private AsyncFacebookRunner mAsyncRunner;
	private String[] mPermissions = { "publish_stream" };
	
	/**
	 * @return If object does not exist, then it is created, transparently
	 */
	public static FacebookUtility getInstance() {
		if (mFacebookUtility == null) {
			mFacebookUtility = new FacebookUtility();
		}
		return mFacebookUtility;
	}

	private FacebookUtility() {
		// The saved session is restored here, so isSessionValid can be true before any login in
		// this process.
		mFacebook = new Facebook("YOUR_FACEBOOK_APP_ID");
		mAsyncRunner = new AsyncFacebookRunner(mFacebook);
		restoreSession();
	}
	
	/**
	 * @return true if the session is valid and the access token has not passed
	 *         its expiration time; false otherwise
	 */
	public boolean isSessionValid() {
		return mFacebook.isSessionValid();
	}

	/**
	 * Start the OAuth2 authorization process and run the action once it succeeds.
	 * 
	 * @param activity
	 * @param action
	 */
	public void login(final Activity activity, final OnCallbackAction action) {
		// The listener stores the new session before it runs the action. A negative activity code
		// makes the SDK skip single sign-on and use its own login dialog.
		mFacebook.authorize(activity, mPermissions, -1, new LoginDialogListener(activity, action));
	}
	
	/**
	 * Show "post on wall facebook" dialog box
	 * 
	 * @param activity
	 */
	public void postOnWallDialogBox(final Activity activity, final String invitation) {
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		// The question string takes the app name as its format argument.
		builder.setMessage(String.format(activity.getResources().getString(R.string.facebook_post_on_wall_question),
				activity.getResources().getString(R.string.app_name)));
		builder.setPositiveButton(R.string.button_yes, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int whichButton) {
				// Without a valid session, login runs first, and the post happens only if login
				// completes.
				if (!FacebookUtility.this.isSessionValid()) {
					FacebookUtility.this.login(activity, new OnCallbackAction() {
						@Override
						public void onSuccess(final Activity loginActivity) {
							FacebookUtility.this.postOnWall(loginActivity,invitation);
						}
					});
				} else {
					FacebookUtility.this.postOnWall(activity, invitation);
				}
			}
		});
		builder.setNegativeButton(R.string.button_no, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int whichButton) {				
				dialog.cancel();
			}
		});
		builder.create().show();
	}
	
	/**
	 * Show "post on facebook wall" dialog box
	 * 
	 * @param activity
	 */	
	public void postOnWall(final Activity activity) {
		postOnWall(activity, TellFriendUtils.getTellFriendText(activity));	
	}
	
	public void postOnWall(final Activity activity, final String text) {
		Resources resources = activity.getResources();
		Bundle params = new Bundle();
		params.putString("link", "http://www.app-download.example/en/download");
		params.putString("description", text);
		params.putString("picture", "");
		params.putString("name", resources.getString(R.string.app_name));
		mFacebook.dialog(activity, "feed", params, new UpdateStatusListener(activity));	
	}		
	
	/**
	 * Try to restore old session
	 */
	private boolean restoreSession() {
		SettingsEditor settings = VippieApplication.getSettings().getEditor();
		String savedAccessToken = settings.get("settings_key_facebook_token").getValue();
		long savedAccessExpires = Long.parseLong(settings.get("settings_key_facebook_expires").getValue());		
		// An empty saved token means nothing was stored, so the SDK's session is left as it is.
		if (!"".equals(savedAccessToken)) { // Look for saved Access Token
			mFacebook.setAccessToken(savedAccessToken);
			// The expiry is kept as a long (epoch milliseconds) setting, as storeSession writes it.
			mFacebook.setAccessExpires(savedAccessExpires);
		}
		return isSessionValid();
	}
	
	/**
	 * Save current session
	 */	
	private void storeSession() {
		SettingsEditor settings = VippieApplication.getSettings().getEditor();
		settings.setSetting("settings_key_facebook_token", mFacebook.getAccessToken());
		settings.setSetting("settings_key_facebook_expires", String.valueOf(mFacebook.getAccessExpires()));
		// The token and expiry only persist once committed, so restoreSession can read them later.
		settings.commit();
	}	

	/**
	 * <code>OnCallbackAction</code> to handle callbacks (<code>onSuccess</code>) from <code>Facebook</code> service.
	 */
	public interface OnCallbackAction {
		/**
		 * @param activity <code>Activity</code> that called Facebook service
		 */
		public void onSuccess(Activity activity);
	}
	
	/**
	 * Login listener that stores the facebook session in the settings
	 * and runs the callback when login is successful
	 */
	final class LoginDialogListener extends BaseDialogListener {

		private final OnCallbackAction onCallbackAction;
		
		public LoginDialogListener(final Activity activity, final OnCallbackAction onCallbackAction) {
			super(activity);
			this.onCallbackAction = onCallbackAction;
		}
		
		@Override
		public final void onComplete(Bundle values) {
			// The session is stored before the callback, so it is kept even if the callback's post
			// fails.
			storeSession();
			onCallbackAction.onSuccess(mActivity);
		}
	}
	
	/**
	 * Listener for the facebook wall post dialog; shows whether
	 * the post was published
	 */
	public class UpdateStatusListener extends BaseDialogListener {
		public UpdateStatusListener(Activity activity){
			super(activity);
		}
			@Override
			public void onComplete(Bundle values) {	    				
				final String post_id = values.getString("post_id");
				// The feed dialog reports a post_id only when the post was published; without one,
				// the "not done" message is shown.
				if (post_id != null) {
					Toast.makeText(mActivity, mActivity.getResources().getText(R.string.facebook_post_on_wall_done), Toast.LENGTH_SHORT).show();
				} else {
					Toast.makeText(mActivity, mActivity.getResources().getText(R.string.facebook_post_on_wall_not_done), Toast.LENGTH_SHORT).show();
				}
			}
		}

	

}
