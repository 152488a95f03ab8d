/*
 * Exposes typed getters and setters over the default preferences. Each read goes through a fresh
 * SettingsEditor, so a key that is not stored falls back to the DEFAULTS table, and the editor
 * converts text to int or boolean. Each setter commits at once. A few members return fixed values
 * instead of reading the store.
 */
package unique.packagename.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import unique.packagename.VippieApplication;
import unique.packagename.version.VParameters;

/**
 * The app's settings, kept in its default SharedPreferences (the store the preference screens
 * edit), read through the keys the registration and settings screens write.
 */
public class SettingsManagerImpl implements AndroidSettings {

	/**
	 * Fallback values for keys that are not in the store. It is also the set of keys that
	 * SettingsEditor.saveToPreferences copies, each written with the type of its default.
	 */
	private static final Map<String, Object> DEFAULTS = new HashMap<String, Object>();

	static {
		// Free-text settings whose default is the empty string, so getString returns "" until one
		// is set.
		for (String key : new String[] { "settings_key_user_name", "settings_key_password",
				"settings_key_display_name", "settings_key_auth_user_name", "settings_key_outbound_proxy",
				"settings_key_stun_server", "settings_key_turn_server", "settings_key_turn_realm",
				"settings_key_turn_username", "settings_key_turn_password",
				"settings_key_registration_username", "settings_key_country_code",
				"settings_key_country_iso", "region_iso", "settings_key_last_dialpad_number",
				"settings_key_sip_instance", "settings_key_facebook_token" }) {
			DEFAULTS.put(key, "");
		}
		// Numeric choices kept as text; the "0" default makes getInt return 0 before any choice is
		// saved.
		for (String key : new String[] { "settings_key_transport", "settings_key_dtmf_mode",
				"settings_key_message_type", "settings_key_stun_mode", "settings_key_security_transport",
				"settings_key_reg_id", "launch_counter", "key_first_launch_date", "settings_key_facebook_expires" }) {
			DEFAULTS.put(key, "0");
		}
		// The SIP server defaults to the host part of the web server address, so both point at one
		// host unless changed.
		DEFAULTS.put("settings_key_sip_server", Uri.parse(VParameters.VIPPIE_WEB_SERVER).getHost());
		// Kept as text; getSipPort parses "5060" to 5060.
		DEFAULTS.put("settings_key_sip_port", "5060");
		DEFAULTS.put("settings_key_video_resolution", "640x480");
		DEFAULTS.put("settings_key_video_frame_rate", "15");
		DEFAULTS.put("settings_key_video_bitrate", "256");
		DEFAULTS.put("web_server_url", VParameters.VIPPIE_WEB_SERVER);
		// base of the customer API (invitation texts)
		DEFAULTS.put("api_server_url", "https://www.api-host.example/");
		// base of the places web API (nearby places)
		DEFAULTS.put("places_api_url", "https://maps.googleapis.com/");
		// the web top-up site's sign-in page
		DEFAULTS.put("top_up_url", "https://www.voip-provider.example/api/mobile/authenticate/");
		// the QR login server of the web portal, and the web server the region screen stores
		DEFAULTS.put("qr_login_server_url", VParameters.QR_LOGIN_SERVER);
		DEFAULTS.put("region_server_url", "https://test.region-server.example/");
		// Switches that start on.
		for (String key : new String[] { "settings_key_allow_contact_rewrite", "settings_key_push_enable",
				"settings_key_register_icon_show", "settings_key_auto_start", "settings_contacts_sync_enable",
				"settings_key_dialpad_key_tones_enable" }) {
			DEFAULTS.put(key, true);
		}
		// Switches that start off.
		for (String key : new String[] { "settings_key_ice_enable", "settings_key_turn_enable",
				"settings_key_sip_presence_publish", "settings_key_save_incoming_media",
				"settings_key_dialpad_key_vibrations_enable", "settings_key_save_calllogs_to_file",
				"settings_key_video_bitrate_enabled", "settings_key_bluetooth_enable", "activated",
				"settings_key_was_registered", "feedback_request_shown" }) {
			DEFAULTS.put(key, false);
		}
		// Default taken from the build parameters instead of a literal.
		DEFAULTS.put("settings_key_call_thru_enable", VParameters.CALL_THROUGH_ENABLE);
	}

	/**
	 * The same default store that the preference screens edit, so a change made there is seen on
	 * the next read here.
	 */
	private final SharedPreferences mPreferences;

	public SettingsManagerImpl(Context context) {
		mPreferences = PreferenceManager.getDefaultSharedPreferences(context);
	}

	public static SettingsManagerImpl getInstance() {
		// Casts the application's settings object, so it throws ClassCastException if the
		// application holds another AndroidSettings implementation.
		return (SettingsManagerImpl) VippieApplication.getSettings();
	}

	@Override
	public SettingsEditor getEditor() {
		// A new editor on each call, so pending changes are never shared and every getter sees
		// only committed values.
		return new SettingsEditor(mPreferences, DEFAULTS);
	}

	private String getString(String key) {
		// Never null: a missing key without a default gives "".
		return getEditor().get(key).getValue();
	}

	private int getInt(String key) {
		// Gives 0 for a missing or non-numeric value.
		return getEditor().get(key).getValueInt();
	}

	private boolean getBoolean(String key) {
		// A missing key with no default reads as false.
		return getEditor().get(key).getValueBoolean();
	}

	private void set(String key, String value) {
		SettingsEditor editor = getEditor();
		editor.setSetting(key, value);
		// Each single write is committed at once; Editor.commit writes synchronously.
		editor.commit();
	}

	private void set(String key, boolean value) {
		SettingsEditor editor = getEditor();
		editor.setSetting(key, value);
		editor.commit();
	}

	@Override
	public String getUserName() {
		return getString("settings_key_user_name");
	}

	@Override
	public String getPassword() {
		return getString("settings_key_password");
	}

	@Override
	public String getSipServer() {
		return getString("settings_key_sip_server");
	}

	@Override
	public int getSipPort() {
		// Parsed from text, so a non-numeric entry gives port 0.
		return getInt("settings_key_sip_port");
	}

	@Override
	public String getAuthUserName() {
		return getString("settings_key_auth_user_name");
	}

	@Override
	public String getDisplayName() {
		return getString("settings_key_display_name");
	}

	@Override
	public void setDisplayName(String displayName) {
		set("settings_key_display_name", displayName);
	}

	@Override
	public boolean getAllowContactRewrite() {
		return getBoolean("settings_key_allow_contact_rewrite");
	}

	@Override
	public int getTransport() {
		// A number code kept as text, 0 until set; the same holds for the stun mode, security
		// transport and DTMF mode below.
		return getInt("settings_key_transport");
	}

	@Override
	public String getOutboundProxy() {
		return getString("settings_key_outbound_proxy");
	}

	@Override
	public int getStunMode() {
		return getInt("settings_key_stun_mode");
	}

	@Override
	public String getStunServer() {
		return getString("settings_key_stun_server");
	}

	@Override
	public boolean isIceEnabled() {
		return getBoolean("settings_key_ice_enable");
	}

	@Override
	public boolean isTurnEnabled() {
		return getBoolean("settings_key_turn_enable");
	}

	@Override
	public String getTurnServer() {
		return getString("settings_key_turn_server");
	}

	@Override
	public String getTurnRealm() {
		return getString("settings_key_turn_realm");
	}

	@Override
	public String getTurnUsername() {
		return getString("settings_key_turn_username");
	}

	@Override
	public String getTurnPassword() {
		return getString("settings_key_turn_password");
	}

	@Override
	public int getSecurityTransport() {
		return getInt("settings_key_security_transport");
	}

	@Override
	public int getDtmfMode() {
		return getInt("settings_key_dtmf_mode");
	}

	@Override
	public boolean isSipPresencePublishEnabled() {
		return getBoolean("settings_key_sip_presence_publish");
	}

	@Override
	public boolean isPushNotificationEnabled() {
		return getBoolean("settings_key_push_enable");
	}

	@Override
	public boolean getRegisterIconShow() {
		return getBoolean("settings_key_register_icon_show");
	}

	@Override
	public boolean autoStartSipManager() {
		return getBoolean("settings_key_auto_start");
	}

	@Override
	public boolean isSaveIncomingMediaEnabled() {
		return getBoolean("settings_key_save_incoming_media");
	}

	@Override
	public String getRegistrationNumber() {
		// Read from the registration username key, which getMSISDN also returns.
		return getString("settings_key_registration_username");
	}

	@Override
	public void setRegistrationNumber(String number) {
		set("settings_key_registration_username", number);
	}

	@Override
	public String getCoutryCode() {
		return getString("settings_key_country_code");
	}

	@Override
	public String getCoutryIso() {
		return getString("settings_key_country_iso");
	}

	@Override
	public String getRegionIso() {
		return getString("region_iso");
	}

	@Override
	public String getLastNumberFromDialpad() {
		return getString("settings_key_last_dialpad_number");
	}

	@Override
	public void setLastNumberFromDialpad(String number) {
		set("settings_key_last_dialpad_number", number);
	}

	@Override
	public boolean isButtonsVibrationEnabled() {
		return getBoolean("settings_key_dialpad_key_vibrations_enable");
	}

	@Override
	public void setButtonsVibrationEnabled(boolean enabled) {
		set("settings_key_dialpad_key_vibrations_enable", enabled);
	}

	@Override
	public boolean isDialpadButtonsToneEnabled() {
		return getBoolean("settings_key_dialpad_key_tones_enable");
	}

	@Override
	public void setDialpadButtonsToneEnabled(boolean enabled) {
		set("settings_key_dialpad_key_tones_enable", enabled);
	}

	@Override
	public boolean isCallThruEnabled() {
		return getBoolean("settings_key_call_thru_enable");
	}

	@Override
	public boolean isContactSyncEnable() {
		return getBoolean("settings_contacts_sync_enable");
	}

	@Override
	public void setContactSyncEnable(boolean enabled) {
		set("settings_contacts_sync_enable", enabled);
	}

	@Override
	public boolean isActivated() {
		// The key has no settings_key_ prefix and defaults to false.
		return getBoolean("activated");
	}

	@Override
	public boolean getWasRegistered() {
		return getBoolean("settings_key_was_registered");
	}

	@Override
	public void setWasRegistered(boolean wasRegistered) {
		set("settings_key_was_registered", wasRegistered);
	}

	/**
	 * No tunnel is read from the store: the ID is always "", the number is always 0, and
	 * useOtherTunnelNextTime does nothing.
	 */
	@Override
	public String getTunnelID() {
		return "";
	}

	@Override
	public int getCurrentTunnelNr() {
		return 0;
	}

	@Override
	public void useOtherTunnelNextTime() {
	}

	@Override
	public boolean isTurnFromApiDisabled() {
		// Always false, whatever is stored.
		return false;
	}

	@Override
	public Uri getRingtoneUri() {
		// The system default ringtone, not a stored choice.
		return android.provider.Settings.System.DEFAULT_RINGTONE_URI;
	}

	@Override
	public boolean isBluetoothEnable() {
		return getBoolean("settings_key_bluetooth_enable");
	}

	@Override
	public Uri getSmsRingtoneUri() {
		// The system default notification sound, not a stored choice.
		return android.provider.Settings.System.DEFAULT_NOTIFICATION_URI;
	}

	@Override
	public int getRegId() {
		return getInt("settings_key_reg_id");
	}

	@Override
	public void setRegId(int val) {
		set("settings_key_reg_id", String.valueOf(val));
	}

	@Override
	public void setSipInstance(String sipInstance) {
		set("settings_key_sip_instance", sipInstance);
	}

	@Override
	public String getSipInstance() {
		return getString("settings_key_sip_instance");
	}

	@Override
	public File getZrtpConfigFile(Context ctx) {
		// Built under the given context's private files directory on each call; nothing is created
		// here.
		return new File(ctx.getFilesDir(), "zrtp.zid");
	}

	@Override
	public String getMSISDN() {
		// Same value as getRegistrationNumber.
		return getRegistrationNumber();
	}

	@Override
	public String getMSISDNPrefix() {
		// Same value as getCoutryCode.
		return getCoutryCode();
	}
}
