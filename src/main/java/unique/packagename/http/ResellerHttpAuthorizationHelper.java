/*
 * Builds the User-Agent that HttpRequestTask.send puts on every request.
 */
package unique.packagename.http;

import android.os.Build;

import unique.packagename.BuildConfig;

/**
 * What the app tells the provider's servers about itself.
 */
public class ResellerHttpAuthorizationHelper {

	/** The build's own user agent when it sets one, else app name, version and Android release. */
	public static String getDialerUserAgent() {
		// Compares against the text "null", not a null reference; a field holding that text falls
		// back to the composed agent.
		if (!"null".equals(BuildConfig.APP_USER_AGENT)) {
			return BuildConfig.APP_USER_AGENT;
		}
		return BuildConfig.APP_NAME + "/" + BuildConfig.VERSION_NAME + " (Android " + Build.VERSION.RELEASE + ")";
	}
}
