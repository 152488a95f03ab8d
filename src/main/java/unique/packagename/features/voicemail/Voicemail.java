/*
 * Reads and writes the voicemail settings at a single server path through Basic-auth requests. A
 * GET fills a Settings from the JSON body, and a form post sends the two fields. Both methods
 * catch and log every exception, so callers only ever see null or false, never a throw.
 */
package unique.packagename.features.voicemail;

import com.jalvatra.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

import unique.packagename.VippieApplication;
import unique.packagename.http.FastPostHttp;
import unique.packagename.http.FastPostHttpUserAuth;

/**
 * The user's voicemail settings on the web server (signed in as the user). Blocking: call off the
 * main thread.
 */
public class Voicemail {

	public static final String LINK = "/voicemail/settings";

	/** Where voicemails are mailed to, and the mode: "0" on, "-1" off. */
	public static class Settings {
		public String email = "";
		public String mode = "-1";

		@Override
		public String toString() {
			return "Voicemail.Settings[email=" + email + ", mode=" + mode + "]";
		}
	}

	/** The stored settings, or null when the server can't be asked. */
	public static Settings retrieveVoicemailSettings() {
		try {
			// An anonymous subclass switches the method to GET; with GET, HttpRequestTask.send
			// attaches no body.
			FastPostHttp.FullResponse response = new FastPostHttpUserAuth() {
				@Override
				protected String getMethod() {
					return "GET";
				}
			}.requestFullResponse(null, null, VippieApplication.getWAServersProvider().createUri(LINK), null);
			// Any status other than 200, including other 2xx codes, counts as unavailable.
			if (response.httpResponse != 200) {
				return null;
			}
			JSONObject json = new JSONObject(response.body);
			Settings settings = new Settings();
			// Missing fields fall back to the same defaults as a new Settings, so an empty JSON
			// object gives email "" and mode "-1".
			settings.email = json.optString("email", "");
			settings.mode = json.optString("mode", "-1");
			return settings;
		} catch (Exception e) {
			Log.e("Voicemail settings can't be retrieved", e);
			return null;
		}
	}

	/** true once the server stored the settings. */
	public static boolean sendVoicemailSettings(Settings settings) {
		List<NameValuePair> fields = new ArrayList<NameValuePair>(2);
		fields.add(new BasicNameValuePair("email", settings.email));
		fields.add(new BasicNameValuePair("mode", settings.mode));
		try {
			return new FastPostHttpUserAuth().requestFullResponse(fields, null,
					VippieApplication.getWAServersProvider().createUri(LINK), null).httpResponse == 200;
		} catch (Exception e) {
			Log.e("Voicemail settings can't be sent", e);
			return false;
		}
	}
}
