/*
 * HttpRequestTask drives this contract: it reads method, url, body and headers to send, and calls
 * getActionResponse only for a successful status, letting the action turn the body into OK or
 * FAIL.
 */
package unique.packagename.http;

import android.content.Context;

import java.util.Map;

import org.apache.http.HttpEntity;

/**
 * One request to a web server: where it goes, what it sends, and how the answer's text maps to a
 * response. HttpRequestTask carries it out.
 */
public interface IHttpAction {

	enum HttpMethod {
		GET, POST, PUT, DELETE
	}

	HttpMethod getHttpMethod();

	String getUrl();

	/** Called with the answer's body (never null) and its headers. */
	HttpActionResponse getActionResponse(String body, Map<String, String> headers);

	/** May be null: nothing is sent. */
	HttpEntity getRequestBody();

	/** May be null: no headers of the action's own. */
	Map<String, String> getHeaders(Context context);
}
