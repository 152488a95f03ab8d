/*
 * Stand-in for EasyPermissions' AppSettingsDialog (pub.devrel:easypermissions 2.x): a dialog that
 * sends the user to the system's settings screen of the app. Only the members the app calls.
 */
package pub.devrel.easypermissions;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

public class AppSettingsDialog {

	private final Activity mActivity;

	private AppSettingsDialog(Activity activity) {
		mActivity = activity;
	}

	public void show() {
		new AlertDialog.Builder(mActivity)
				.setTitle("Permissions Required")
				.setMessage("This app may not work correctly without the requested permissions. "
						+ "Open the app settings screen to modify app permissions.")
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Uses a plain startActivity, so no onActivityResult follows the settings
						// screen, unlike the library, which starts settings for a result with its
						// own request code.
						mActivity.startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
								.setData(Uri.fromParts("package", mActivity.getPackageName(), null)));
					}
				})
				.setNegativeButton(android.R.string.cancel, null).show();
	}

	public static class Builder {

		private final Activity mActivity;

		public Builder(Activity activity) {
			mActivity = activity;
		}

		public AppSettingsDialog build() {
			return new AppSettingsDialog(mActivity);
		}
	}
}
