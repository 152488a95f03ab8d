/*
 * Exercises the settings store. Values written through the editor and committed must be read back
 * by a freshly built SettingsManagerImpl. Clearing app data must empty the credentials. The web
 * server setting drives built URLs once the provider is reset. The editor can copy its values into
 * SharedPreferences in the types preference screens read.
 */
package unique.packagename.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import unique.packagename.VippieApplication;

@RunWith(RobolectricTestRunner.class)
public class SettingsManagerImplTest {

	@Test
	public void editorValuesPersistAndClearDataRemovesTheUser() {
		Context context = VippieApplication.getContext();
		SettingsEditor editor = VippieApplication.getSettings().getEditor();
		// Values are set both through editor entries and through setSetting; all of them take
		// effect only at commit.
		editor.get("settings_key_user_name").setValue("alice");
		editor.get("settings_key_password").setValue("secret");
		editor.get("settings_key_sip_port").setValue(5080);
		editor.setSetting("settings_key_dialpad_key_vibrations_enable", true);
		editor.commit();

		// Drops the application's settings instance, so the manager built next has to read what
		// commit stored.
		VippieApplication.releaseSettings();
		AndroidSettings settings = new SettingsManagerImpl(context);
		assertEquals("alice", settings.getUserName());
		assertEquals(5080, settings.getSipPort());
		assertTrue(settings.isButtonsVibrationEnabled());
		// A first-launch date that was never written reads as "0".
		assertEquals(0, Long.parseLong(settings.getEditor().get("key_first_launch_date").getValue()));
		assertEquals("", settings.getCoutryIso());

		// clearData empties the user name and password that the application settings then report.
		VippieApplication.clearData(context);
		assertEquals("", VippieApplication.getSettings().getUserName());
		assertEquals("", VippieApplication.getSettings().getPassword());
	}

	@Test
	public void webServerAddressFollowsItsSetting() {
		SettingsEditor editor = VippieApplication.getSettings().getEditor();
		editor.setSetting("web_server_url", "http://127.0.0.1:8080/");
		editor.commit();
		// The provider caches its base URL, so it must be reset after the setting changes.
		VippieApplication.getWAServersProvider().reset();
		// The base ends in "/" and the path starts with one; the result has a single slash between
		// them.
		assertEquals("http://127.0.0.1:8080/hello.ashx", VippieApplication.getWAServersProvider().createUri("/hello.ashx"));
	}

	@Test
	public void preferenceScreensReadStringsAndBooleans() {
		android.content.SharedPreferences prefs = android.preference.PreferenceManager
				.getDefaultSharedPreferences(VippieApplication.getContext());
		// Numbers are written as strings ("5060", "0") and switches as booleans, since those are
		// the types the preference screens read.
		VippieApplication.getSettings().getEditor().saveToPreferences(prefs);
		assertEquals("5060", prefs.getString("settings_key_sip_port", ""));
		assertEquals("0", prefs.getString("settings_key_transport", ""));
		assertFalse(prefs.getBoolean("settings_key_save_calllogs_to_file", true));
	}
}
