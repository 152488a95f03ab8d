/*
 * Base of the blocking form requests. requestFullResponse turns a form into a URL-encoded entity,
 * merges the subclass's headers with the caller's, sends through HttpRequestTask.send, and reads
 * the whole answer before closing it. Subclasses change the method through getMethod and add
 * headers through addHeaders. Any status is returned as is and never becomes an exception.
 */
package unique.packagename.http;

import com.jalvatra.util.Log;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Response;

import org.apache.http.HttpEntity;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;

/**
 * Posts a form to a web server and returns the answer's text, on the calling thread.
 */
public class FastPostHttp {

	/** The status code and text of an answer. */
	public static class FullResponse {
		public int httpResponse;
		public String body;

		public FullResponse(int httpResponse, String body) {
			this.httpResponse = httpResponse;
			this.body = body;
		}

		/** No answer (status 0). */
		public static FullResponse getEmptyResponse() {
			return new FullResponse(0, "");
		}
	}

	/** The body of the answer to the form posted to url, whatever its status. */
	public String request(List<NameValuePair> nameValuePairs, String url) throws IOException {
		return requestFullResponse(nameValuePairs, null, url, null).body;
	}

	/**
	 * Sends the form, or else the entity (either may be null), with the extra headers (may be
	 * null).
	 */
	public FullResponse requestFullResponse(List<NameValuePair> nameValuePairs, HttpEntity entity, String url,
			Map<String, String> headers) throws IOException {
		if (nameValuePairs != null) {
			// A form wins over an entity passed alongside it; the entity is then dropped.
			entity = new UrlEncodedFormEntity(nameValuePairs, "UTF-8");
		}
		Map<String, String> allHeaders = new HashMap<String, String>();
		addHeaders(allHeaders);
		if (headers != null) {
			// Caller headers go in last, so one with the same key replaces the subclass's, e.g. a
			// caller's own Authorization.
			allHeaders.putAll(headers);
		}
		Response response = HttpRequestTask.send(getMethod(), url, entity, allHeaders);
		try {
			Log.d("FastPostHttp " + url + " answered " + response.code());
			return new FullResponse(response.code(), response.body().string());
		} finally {
			// The response is closed even when reading the body throws, which frees the
			// connection.
			response.close();
		}
	}

	protected String getMethod() {
		return "POST";
	}

	/** Headers a kind of request adds to every request it sends. */
	protected void addHeaders(Map<String, String> headers) {
	}
}
