/*
 * Fetches a text from /resource.ashx by key and locale. Each call posts on its own thread named
 * "Resource", and only a 200 body reaches the listener set by setResourceProvider; other statuses
 * and exceptions are logged.
 */
package unique.packagename.features.resources;

import com.jalvatra.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

import unique.packagename.VippieApplication;
import unique.packagename.http.FastPostHttp;

/**
 * Fetches a text the web server provides (/resource.ashx) by key, in the locale asked for, on a
 * worker thread; the provider hears of it only when the server has one.
 */
public class ResourceGeter {

	private static final String RESOURCE_LINK = "/resource.ashx";

	private IResourceProvider mListener;

	public void setResourceProvider(IResourceProvider listener) {
		mListener = listener;
	}

	/** locale as "en-US". */
	public void provideStringResource(final String key, final String locale) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				// Unlike the other server requests, this form carries no login or password, only
				// "k" and "lc".
				List<NameValuePair> params = new ArrayList<NameValuePair>();
				params.add(new BasicNameValuePair("k", key));
				params.add(new BasicNameValuePair("lc", locale));
				try {
					FastPostHttp.FullResponse response = new FastPostHttp().requestFullResponse(params, null,
							VippieApplication.getWAServersProvider().createUri(RESOURCE_LINK), null);
					// The body is passed on unparsed; an empty 200 body still reaches the listener
					// as "".
					if (response.httpResponse == 200) {
						mListener.onResource(response.body);
					} else {
						Log.w("ResourceGeter " + key + " answered " + response.httpResponse);
					}
				} catch (Exception e) {
					Log.e("ResourceGeter " + key, e);
				}
			}
		}, "Resource").start();
	}
}
