/*
 * Read access to the user's profile; edit() gives the IUserProfileEditor through which it is
 * changed.
 */
package unique.packagename.features.profile;

import android.content.Context;

import java.util.Date;

/**
 * The user's own profile as stored on the device.
 */
public interface IUserProfile {

	String getFirstName();

	String getLastName();

	String getEmail();

	String getPhone();

	String getCountryIso();

	String getCity();

	String getSex();

	int getTimeZone();

	/** yyyy-MM-dd; "1900-01-01" when no birthday is set. */
	String getBirthdayString(Context context);

	/** null when no birthday is set. */
	Date getBirthday();

	String getUserName();

	boolean getSharePhone();

	int getPresenceStatus();

	/** false after the server refused an e-mail (answer 203). */
	boolean isEnableEmailUpload();

	IUserProfileEditor edit();
}
