/*
 * Adds an HTTP Basic Authorization header, built from the stored user name and password, to every
 * prepare of the base player, so the streamed source is requested with the account's credentials.
 */
package unique.packagename.features.player.audio;

import android.app.Activity;
import android.util.Base64;

import java.util.HashMap;
import java.util.Map;

import unique.packagename.VippieApplication;
import unique.packagename.settings.AndroidSettings;

/**
 * Plays a stream of the provider's web server, signed in with the user's account.
 */
public class AudioPlayerVippieAuth extends AudioPlayer {

	public AudioPlayerVippieAuth(Activity activity) {
		super(activity);
	}

	@Override
	protected Map<String, String> getHeaders() {
		AndroidSettings settings = VippieApplication.getSettings();
		String credentials = settings.getUserName() + ":" + settings.getPassword();
		Map<String, String> headers = new HashMap<String, String>();
		// NO_WRAP keeps the Base64 text on one line; a line break inside a header value would
		// split the header.
		headers.put("Authorization", "Basic " + Base64.encodeToString(credentials.getBytes(), Base64.NO_WRAP));
		return headers;
	}
}
