/*
 * Joins paths onto the web server base read from settings, caching the trimmed base until reset is
 * called.
 */
package unique.packagename;

/**
 * Builds addresses on the provider's web server, whose base is the "web_server_url" setting.
 */
public class WAServersProvider {

	private String mBaseUrl;

	public synchronized String createUri(String path) {
		if (mBaseUrl == null) {
			String base = VippieApplication.getSettings().getEditor().get("web_server_url").getValue();
			// A trailing slash is dropped and createUri adds exactly one, so base B/ with path a
			// or with path /a gives B/a.
			mBaseUrl = base.endsWith("/") ? base.substring(0, base.length() - 1) : base;
		}
		return mBaseUrl + (path.startsWith("/") ? path : "/" + path);
	}

	/** Reads the base again on the next call, after the setting changed. */
	public synchronized void reset() {
		mBaseUrl = null;
	}
}
