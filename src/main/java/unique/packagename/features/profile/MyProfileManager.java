/*
 * Reads and writes the e-mail of the user's profile in two separate places. One is the local
 * profile store reached through UserProfileProvider; the other is the web server's profile,
 * reached by a blocking form post. Neither write updates the other place, so a caller that wants
 * both in step calls setEmail and then saveEmailIntoSettings.
 */
package unique.packagename.features.profile;

import android.content.Context;

import com.jalvatra.settings.Settings;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

import unique.packagename.VippieApplication;
import unique.packagename.http.FastPostHttp;

/**
 * The e-mail of the user's profile, on the device and on the web server.
 */
public class MyProfileManager {

	/** "" when the profile has none. */
	public String getEmailFromSettings(Context context) {
		// Reads the store of whoever is logged in now, so the answer follows the current user name
		// in Settings.
		return UserProfileProvider.getMyProfile().getEmail();
	}

	/** Sends the e-mail to the profile on the web server (/pd.ashx); its answer, "200" when stored. Blocking. */
	public String setEmail(String email) throws IOException {
		Settings settings = VippieApplication.getSettings();
		// The form has the same short field names the server uses elsewhere: "l" for the login,
		// "p" for the password and "em" for the e-mail.
		List<NameValuePair> fields = new ArrayList<NameValuePair>(3);
		fields.add(new BasicNameValuePair("l", settings.getUserName()));
		fields.add(new BasicNameValuePair("p", settings.getPassword()));
		fields.add(new BasicNameValuePair("em", email));
		return new FastPostHttp().request(fields, VippieApplication.getWAServersProvider().createUri("/pd.ashx"));
	}

	public void saveEmailIntoSettings(Context context, String email) {
		// Commits to the local store only and uploads nothing.
		UserProfileProvider.getMyProfile().edit().setEmail(email).commit();
	}
}
