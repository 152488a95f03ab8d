/*
 * Holds what HttpRequestTask and the actions make of one answer. The status and the results or obj
 * are fixed at construction. Headers and status code are set afterwards by HttpRequestTask through
 * the package-private setters.
 */
package unique.packagename.http;

import java.util.Map;

/**
 * The outcome of an IHttpAction: a status, the result strings or an object the action made of the
 * answer, and the answer's headers.
 */
public class HttpActionResponse {

	public enum Status {
		OK, FAIL, AUTH_FAIL
	}

	private final Status mStatus;
	private String[] mResults;
	private Object mObj;
	/**
	 * This stays null until HttpRequestTask sets it, with a case-insensitive map.
	 */
	private Map<String, String> mHeaders;
	/**
	 * This stays 0 when the request threw, because HttpRequestTask sets it only after an answer
	 * arrives.
	 */
	private int mStatusCode;

	public HttpActionResponse(Status status, String[] results) {
		mStatus = status;
		mResults = results;
	}

	public HttpActionResponse(Status status, String[] results, Object obj) {
		mStatus = status;
		mResults = results;
		mObj = obj;
	}

	public HttpActionResponse(Status status, Object obj) {
		mStatus = status;
		mObj = obj;
	}

	public Status getStatus() {
		return mStatus;
	}

	public String[] getResults() {
		return mResults;
	}

	public Object getObj() {
		return mObj;
	}

	public Map<String, String> getHeaders() {
		return mHeaders;
	}

	/** The answer's HTTP status; 0 when no answer came. */
	public int getStatusCode() {
		return mStatusCode;
	}

	void setStatusCode(int statusCode) {
		mStatusCode = statusCode;
	}

	void setHeaders(Map<String, String> headers) {
		mHeaders = headers;
	}
}
