/*
 * Supplies the parts of one activation request through the IHttpAction methods. These are POST as
 * the method, the opcode address built on the configured web server, a form body built from the
 * stored settings and the code given at construction, and no extra headers. The response body is
 * then mapped to an OK or FAIL HttpActionResponse.
 */
package unique.packagename.activation;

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
import unique.packagename.http.HttpActionResponse;
import unique.packagename.http.IHttpAction;

/**
 * Activates the user's account with a code from the operator: POSTs login, password and code to
 * /opcode.ashx. The answer is the reseller the code belongs to; a wrong code or user is refused
 * as unauthorized.
 */
public class OperatorCodeHttpAction implements IHttpAction {

	private final String mOperatorCode;

	public OperatorCodeHttpAction(String operatorCode) {
		mOperatorCode = operatorCode;
	}

	@Override
	public HttpMethod getHttpMethod() {
		return HttpMethod.POST;
	}

	@Override
	public String getUrl() {
		return VippieApplication.getWAServersProvider().createUri("/opcode.ashx");
	}

	@Override
	public HttpActionResponse getActionResponse(String body, Map<String, String> headers) {
		// A blank body is a failure and carries the raw body; anything else is OK, with the
		// trimmed body as the single result value.
		if (body.trim().isEmpty()) {
			return new HttpActionResponse(HttpActionResponse.Status.FAIL, body);
		}
		return new HttpActionResponse(HttpActionResponse.Status.OK, new String[] { body.trim() });
	}

	@Override
	public HttpEntity getRequestBody() {
		Settings settings = VippieApplication.getSettings();
		List<NameValuePair> form = new ArrayList<NameValuePair>();
		// The short field names l, p and c are sent as they stand, and the entity below
		// URL-encodes the values as UTF-8.
		form.add(new BasicNameValuePair("l", settings.getUserName()));
		form.add(new BasicNameValuePair("p", settings.getPassword()));
		form.add(new BasicNameValuePair("c", mOperatorCode));
		try {
			return new UrlEncodedFormEntity(form, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			// UTF-8 is always supported in Java, so this only turns the checked exception into an
			// unchecked one.
			throw new IllegalStateException(e);
		}
	}

	@Override
	public Map<String, String> getHeaders(Context context) {
		return null;
	}
}
