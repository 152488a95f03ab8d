/*
 * Base of the events API calls: a subclass picks the method name and an optional JSON body, which
 * decides GET or POST, and may set mLastModDate; every request carries Basic authentication from
 * the stored user name and password. The default response passes the raw body through as the
 * single result.
 */
package unique.packagename.events.sync;

import android.content.Context;
import android.util.Base64;

import com.jalvatra.settings.Settings;

import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.json.JSONObject;

import unique.packagename.VippieApplication;
import unique.packagename.http.HttpActionResponse;
import unique.packagename.http.IHttpAction;

/**
 * A call of the events API on the web server, /events/&lt;method&gt;, signed in with the user's
 * login: a JSON body is POSTed, without one the method is read with GET.
 */
public class EventsHttpAction implements IHttpAction {

	private static final String EVENTS_LINK = "/events/";

	private final String mMethod;
	private final JSONObject mBody;
	/** Sent as If-Modified-Since: the server answers 304 when nothing changed after it. */
	protected String mLastModDate;

	public EventsHttpAction(String method, JSONObject body) {
		mMethod = method;
		mBody = body;
	}

	@Override
	public HttpMethod getHttpMethod() {
		return mBody == null ? HttpMethod.GET : HttpMethod.POST;
	}

	@Override
	public String getUrl() {
		// The path, e.g. /events/download, is turned into a full address by the app's server
		// provider.
		return VippieApplication.getWAServersProvider().createUri(EVENTS_LINK + mMethod);
	}

	@Override
	public HttpActionResponse getActionResponse(String body, Map<String, String> headers) {
		return new HttpActionResponse(HttpActionResponse.Status.OK, new String[] { body });
	}

	@Override
	public HttpEntity getRequestBody() {
		return mBody == null ? null : new StringEntity(mBody.toString(), ContentType.APPLICATION_JSON);
	}

	@Override
	public Map<String, String> getHeaders(Context context) {
		Settings settings = VippieApplication.getSettings();
		// The user:password text is Base64-encoded without line breaks, as the header value must
		// be one line; getBytes uses the platform default charset.
		String credentials = settings.getUserName() + ":" + settings.getPassword();
		Map<String, String> headers = new HashMap<>();
		headers.put("Authorization", "Basic " + Base64.encodeToString(credentials.getBytes(), Base64.NO_WRAP));
		if (mLastModDate != null) {
			headers.put("If-Modified-Since", mLastModDate);
		}
		return headers;
	}
}
