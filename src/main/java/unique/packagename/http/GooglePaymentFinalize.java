/*
 * Finalizes a Play purchase. The request is a URL-encoded form of login, password, purchase data
 * and signature, posted to one server path. On a successful status, getActionResponse splits the
 * JSON array answer into one string per order, each holding that order object's JSON text. A body
 * that isn't an array gives FAIL with the body as obj.
 */
package unique.packagename.http;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;

import unique.packagename.VippieApplication;

/**
 * Hands a Play purchase (its data and signature) to the web server, which credits it. The answer
 * is a JSON array with one {status, notificationId, orderId[, message]} per order; each becomes a
 * result.
 */
public class GooglePaymentFinalize implements IHttpAction {

	private final String mPurchaseData;
	private final String mSignature;

	public GooglePaymentFinalize(String purchaseData, String signature) {
		mPurchaseData = purchaseData;
		mSignature = signature;
	}

	@Override
	public HttpMethod getHttpMethod() {
		return HttpMethod.POST;
	}

	@Override
	public String getUrl() {
		return VippieApplication.getWAServersProvider().createUri("/gpf.ashx");
	}

	@Override
	public HttpActionResponse getActionResponse(String body, Map<String, String> headers) {
		try {
			JSONArray orders = new JSONArray(body);
			// There is one result per element, in order: "[{...},{...}]" gives two strings, and
			// "[]" gives OK with an empty array.
			String[] results = new String[orders.length()];
			for (int i = 0; i < results.length; i++) {
				results[i] = orders.getJSONObject(i).toString();
			}
			return new HttpActionResponse(HttpActionResponse.Status.OK, results);
		} catch (JSONException e) {
			return new HttpActionResponse(HttpActionResponse.Status.FAIL, (Object) body);
		}
	}

	@Override
	public HttpEntity getRequestBody() {
		List<NameValuePair> fields = new ArrayList<NameValuePair>();
		fields.add(new BasicNameValuePair("d", mPurchaseData));
		fields.add(new BasicNameValuePair("s", mSignature));
		// credentialsForm puts l and p first, so the form is sent as l, p, d, s.
		return HttpAction.credentialsForm(fields);
	}

	@Override
	public Map<String, String> getHeaders(Context context) {
		return null;
	}
}
