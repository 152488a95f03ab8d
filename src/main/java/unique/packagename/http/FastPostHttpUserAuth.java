/*
 * Adds a Basic Authorization header, built from the stored login and password, to every request
 * FastPostHttp sends, and resolves bare paths against the web server.
 */
package unique.packagename.http;

import android.util.Base64;

import com.jalvatra.settings.Settings;

import java.io.IOException;
import java.util.Map;

import org.apache.http.HttpEntity;

import unique.packagename.VippieApplication;

/**
 * A FastPostHttp that signs in with the user's own login and password (Basic auth).
 */
public class FastPostHttpUserAuth extends FastPostHttp {

	/** Posts the entity; a url without a scheme is a path on the web server ("" its root). */
	public String requestWithEntity(HttpEntity entity, String url) throws IOException {
		// A url containing "://" is used as it is; anything else, such as "/path" or "", goes
		// through createUri.
		if (!url.contains("://")) {
			url = VippieApplication.getWAServersProvider().createUri(url);
		}
		return requestFullResponse(null, entity, url, null).body;
	}

	@Override
	protected void addHeaders(Map<String, String> headers) {
		Settings settings = VippieApplication.getSettings();
		String credentials = settings.getUserName() + ":" + settings.getPassword();
		// NO_WRAP keeps the Base64 text on one line, as a header value requires.
		headers.put("Authorization", "Basic " + Base64.encodeToString(credentials.getBytes(), Base64.NO_WRAP));
	}
}
