/*
 * Each constant supplies only its server path; the request body is always just the
 * login-and-password form. The answer counts as OK only when the trimmed body is all digits, and
 * that number is the single result. credentialsForm is shared with other actions that need the
 * same two leading fields.
 */
package unique.packagename.http;

import android.content.Context;

import com.jalvatra.settings.Settings;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.message.BasicNameValuePair;

import unique.packagename.VippieApplication;

/**
 * Requests to the web server that take nothing but the user's login and password.
 */
public enum HttpAction implements IHttpAction {

	/** A new transaction id (a number), the developer payload of a Play purchase. */
	GooglePaymentId("/gpid.ashx");

	private final String mLink;

	HttpAction(String link) {
		mLink = link;
	}

	@Override
	public HttpMethod getHttpMethod() {
		return HttpMethod.POST;
	}

	@Override
	public String getUrl() {
		return VippieApplication.getWAServersProvider().createUri(mLink);
	}

	@Override
	public HttpActionResponse getActionResponse(String body, Map<String, String> headers) {
		// For example, " 1234\n" is OK with result "1234", while "", "-5" or "12a" are FAIL with
		// the untrimmed body as obj.
		if (body.trim().matches("\\d+")) {
			return new HttpActionResponse(HttpActionResponse.Status.OK, new String[] { body.trim() });
		}
		return new HttpActionResponse(HttpActionResponse.Status.FAIL, body);
	}

	@Override
	public HttpEntity getRequestBody() {
		return credentialsForm(new ArrayList<NameValuePair>());
	}

	@Override
	public Map<String, String> getHeaders(Context context) {
		return null;
	}

	/** The form of the fields with the user's login (l) and password (p) first. */
	static HttpEntity credentialsForm(List<NameValuePair> fields) {
		Settings settings = VippieApplication.getSettings();
		// Inserts at 0 and 1 of the caller's own list, so that list must be mutable and is
		// changed; earlier fields shift back behind the credentials.
		fields.add(0, new BasicNameValuePair("l", settings.getUserName()));
		fields.add(1, new BasicNameValuePair("p", settings.getPassword()));
		try {
			return new UrlEncodedFormEntity(fields, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}
}
