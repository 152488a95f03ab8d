/*
 * Shared HTTP layer over one client. execute asks the action for method, url, body and headers,
 * sends them through send, and reads the whole body and copies the headers. It then sorts the
 * status before the action ever sees the body. send is also called directly by the form and SOAP
 * senders, which read and close the answer themselves.
 */
package unique.packagename.http;

import android.content.Context;

import com.jalvatra.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.apache.http.HttpEntity;

/**
 * Carries out an IHttpAction on the calling thread (never the UI thread). A failed connection or
 * an error status gives FAIL, 401 and 403 give AUTH_FAIL; otherwise the action maps the body.
 * Failures carry the body or the error text as obj.
 */
public class HttpRequestTask {

	/**
	 * A single client for all calls, so connections are pooled and these timeouts apply
	 * everywhere.
	 */
	private static final OkHttpClient CLIENT = new OkHttpClient.Builder().connectTimeout(15, TimeUnit.SECONDS)
			.readTimeout(30, TimeUnit.SECONDS).build();

	public static HttpActionResponse execute(Context context, IHttpAction action) {
		try {
			Response response = send(action.getHttpMethod().name(), action.getUrl(), action.getRequestBody(),
					action.getHeaders(context));
			int code = response.code();
			String body = response.body().string();
			// Case-insensitive, so actions can look up "content-type" or "Content-Type" alike; a
			// repeated header keeps only the value response.header returns.
			Map<String, String> headers = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);
			for (String name : response.headers().names()) {
				headers.put(name, response.header(name));
			}
			HttpActionResponse result;
			// Checked before isSuccessful, which would otherwise fold 401 and 403 into plain FAIL.
			if (code == 401 || code == 403) {
				result = new HttpActionResponse(HttpActionResponse.Status.AUTH_FAIL, body);
			} else if (!response.isSuccessful()) {
				Log.w("HttpRequestTask " + action.getUrl() + " answered " + code);
				result = new HttpActionResponse(HttpActionResponse.Status.FAIL, body);
			} else {
				result = action.getActionResponse(body, headers);
			}
			result.setHeaders(headers);
			result.setStatusCode(code);
			return result;
		} catch (Exception e) {
			Log.e("HttpRequestTask failed", e);
			// Any exception, including an unreachable host, a timeout or a throwing action, ends
			// here with no headers and status code 0.
			return new HttpActionResponse(HttpActionResponse.Status.FAIL, (Object) String.valueOf(e));
		}
	}

	/** Sends the entity (may be null) with the headers (may be null); the caller reads and closes the answer. */
	static Response send(String method, String url, HttpEntity entity, Map<String, String> headers) throws IOException {
		RequestBody body = null;
		// GET gets no body at all because OkHttp rejects one. Every other method gets a body,
		// empty when entity is null; for example, a DELETE sends zero bytes.
		if (!method.equals("GET")) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			MediaType type = null;
			if (entity != null) {
				entity.writeTo(out);
				type = entity.getContentType() == null ? null : MediaType.parse(entity.getContentType().getValue());
			}
			body = RequestBody.create(type, out.toByteArray());
		}
		Request.Builder request = new Request.Builder().url(url).method(method, body)
				.header("User-Agent", ResellerHttpAuthorizationHelper.getDialerUserAgent());
		if (headers != null) {
			for (Map.Entry<String, String> header : headers.entrySet()) {
				// header() replaces an existing value, so a caller's User-Agent overrides the
				// default set above.
				request.header(header.getKey(), header.getValue());
			}
		}
		return CLIENT.newCall(request.build()).execute();
	}
}
