/*
 * A subclass fixes the method name and the param names, and the caller sets the values before the
 * action runs. getRequestBody pairs names and values by position into a call with a fixed id of
 * "1", posted with an Authorization header of its own. Only the presence of result and error is
 * checked here; the caller parses the whole body it gets back.
 */
package unique.packagename.http;

import android.content.Context;
import android.util.Base64;

import com.jalvatra.settings.Settings;

import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.entity.StringEntity;
import org.json.JSONException;
import org.json.JSONObject;

import unique.packagename.VippieApplication;

/**
 * A JSON-RPC 2.0 call to the web server's root, signed in as the user (as
 * FastPostHttpUserAuth.requestWithEntity(entity, "") sends them). The values set by
 * setRequestBody go out as the named params; an answer with a "result" and no "error" is OK,
 * with the answer as the one result.
 */
public abstract class JsonRpcHttpAction implements IHttpAction {

	private final String mMethod;
	private final String[] mParamNames;
	private String[] mValues = new String[0];

	protected JsonRpcHttpAction(String method, String... paramNames) {
		mMethod = method;
		mParamNames = paramNames;
	}

	public void setRequestBody(String[] values) {
		mValues = values;
	}

	@Override
	public HttpMethod getHttpMethod() {
		return HttpMethod.POST;
	}

	@Override
	public String getUrl() {
		return VippieApplication.getWAServersProvider().createUri("");
	}

	@Override
	public HttpActionResponse getActionResponse(String body, Map<String, String> headers) {
		try {
			JSONObject answer = new JSONObject(body);
			// isNull is true both for a missing key and for JSON null, so {"result":null} is FAIL
			// while {"result":false,"error":null} is OK.
			if (!answer.isNull("result") && answer.isNull("error")) {
				return new HttpActionResponse(HttpActionResponse.Status.OK, new String[] { body });
			}
		} catch (JSONException e) {
			// not an answer: FAIL below
		}
		return new HttpActionResponse(HttpActionResponse.Status.FAIL, body);
	}

	@Override
	public HttpEntity getRequestBody() {
		try {
			JSONObject params = new JSONObject();
			// Pairs by index and stops at the shorter array. With names phoneNumber and
			// countryName and values {"123"}, only phoneNumber is sent; extra values are dropped,
			// and with no values set, params is {}.
			for (int i = 0; i < mParamNames.length && i < mValues.length; i++) {
				params.put(mParamNames[i], mValues[i]);
			}
			JSONObject call = new JSONObject().put("jsonrpc", "2.0").put("id", "1").put("method", mMethod)
					.put("params", params);
			StringEntity entity = new StringEntity(call.toString(), "UTF-8");
			entity.setContentType("application/json");
			return entity;
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	@Override
	public Map<String, String> getHeaders(Context context) {
		Settings settings = VippieApplication.getSettings();
		String credentials = settings.getUserName() + ":" + settings.getPassword();
		Map<String, String> headers = new HashMap<String, String>();
		headers.put("Authorization", "Basic " + Base64.encodeToString(credentials.getBytes(), Base64.NO_WRAP));
		return headers;
	}
}
