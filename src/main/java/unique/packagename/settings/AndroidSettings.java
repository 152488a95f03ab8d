package unique.packagename.settings;

import android.content.Context;
import android.net.Uri;

import com.jalvatra.settings.Settings;

import java.io.File;

/**
 * Android-specific settings added on top of the shared Settings interface.
 */
public interface AndroidSettings extends Settings {
	
	/**
	 * Checks if is activated.
	 *
	 * @return true, if is activated
	 */
	public boolean isActivated();
	
	/**
	 * Gets the was registered.
	 *
	 * @return the was registered
	 */
	public boolean getWasRegistered();
	
	/**
	 * Sets the was registered.
	 *
	 * @param wasRegistered the new was registered
	 */
	public void setWasRegistered(boolean wasRegistered);
	
	/**
	 * Gets the editor.
	 *
	 * @return the editor
	 */
	public SettingsEditor getEditor();
	
	/**
	 * Gets the tunnel id.
	 *
	 * @return the tunnel id
	 */
	public String getTunnelID();
	
	/**
	 * Gets the current tunnel nr.
	 *
	 * @return the current tunnel nr
	 */
	public int getCurrentTunnelNr();
	
	/**
	 * Use other tunnel next time.
	 */
	public void useOtherTunnelNextTime();
	
	/**
	 * Checks if is turn from api disabled.
	 *
	 * @return true, if is turn from api disabled
	 */
	public boolean isTurnFromApiDisabled();
	
	/**
	 * Returns a ringtone set by the user in settings.
	 * 
	 * @return The ringtone uri set by the user in settings.
	 */
	public Uri getRingtoneUri();		
	
	/**
	 * Returns true if bluetooth is enabled.
	 * 
	 * @return True if bluetooth is enabled, false otherwise
	 */
	public boolean isBluetoothEnable();
	
	/**
	 * Returns a sms ringtone set by the user in settings.
	 * 
	 * @return The sms ringtone uri set by the user in settings.
	 */
	public Uri getSmsRingtoneUri();
	
	/**
	 * The register id is an int, unlike the string push token, which is saved through the editor.
	 */
	public int getRegId();
	public void setRegId(int val);
	
	public void setSipInstance(final String sipInstance);
	public String getSipInstance();

    /**
     * Method that returns ZRTP configuration file.
     */
    public File getZrtpConfigFile(Context ctx);

	/**
	 * Returns MSISDN for Account
	 */
	String getMSISDN();

	/**
	 * Returns MSISDN prefix.
	 */
	String getMSISDNPrefix();
}
