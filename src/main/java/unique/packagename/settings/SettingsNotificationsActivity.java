/*
 * Shows the notification preference screen, backed by the policies store instead of the default
 * one, with an up button that closes the screen.
 */
package unique.packagename.settings;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.MenuItem;

import unique.packagename.R;
import unique.packagename.settings.preference.VippiePreferenceActivity;

/**
 * The global notification settings (sound and vibration of chat and group chat messages), kept
 * in the policies store where the notifications read the "settings_global" policies.
 */
@SuppressWarnings("deprecation")
public class SettingsNotificationsActivity extends VippiePreferenceActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must run before addPreferencesFromResource; otherwise the preferences would load from
		// and save to the default store.
		getPreferenceManager().setSharedPreferencesName("policies");
		addPreferencesFromResource(R.xml.notification_preferences);
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(true);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The home/up arrow just finishes this screen instead of opening a parent screen.
		if (item.getItemId() == android.R.id.home) {
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
