/*
 * Shows two check boxes: the sync box starts from the saved contact-sync setting, and the upload
 * box starts as the layout sets it. Continue writes the sync choice to the app settings and the
 * upload choice into the app account's user data. It then starts the launch screen and closes
 * itself.
 */
package unique.packagename.registration.contactsSynchronization;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;

import unique.packagename.R;
import unique.packagename.VippieApplication;
import unique.packagename.contacts.auth.Authenticator;

/**
 * The last step of an activation: whether the phone's contacts show in the app and whether they
 * are uploaded to find the ones who use it. Continue stores both and starts the app from its
 * launch screen.
 */
public class SynchronizationOptionsActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sync_options);
		final CheckBox sync = (CheckBox) findViewById(R.id.sync_options_sync);
		final CheckBox upload = (CheckBox) findViewById(R.id.sync_options_upload);
		sync.setChecked(VippieApplication.getSettings().isContactSyncEnable());
		findViewById(R.id.sync_options_continue).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				VippieApplication.getSettings().setContactSyncEnable(sync.isChecked());
				// Without an account the upload choice is not stored anywhere.
				Account account = Authenticator.getAccount(SynchronizationOptionsActivity.this);
				if (account != null) {
					AccountManager.get(SynchronizationOptionsActivity.this).setUserData(account,
							"contacts_sync_upload_contact_enable", String.valueOf(upload.isChecked()));
				}
				Intent start = getPackageManager().getLaunchIntentForPackage(getPackageName());
				// CLEAR_TOP removes the activities above an existing launch activity in the task
				// instead of stacking a new one on them.
				start.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(start);
				// Finishing keeps this screen out of the back stack.
				finish();
			}
		});
	}
}
