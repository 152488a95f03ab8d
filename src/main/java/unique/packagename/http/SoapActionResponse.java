/*
 * Pairs RESPONSE_CODE_OK or RESPONSE_CODE_FAIL with the result element; a FAIL always carries a
 * null element, so check the status before getResponse.
 */
package unique.packagename.http;

import org.w3c.dom.Element;

/**
 * The outcome of a SoapAction: a status and, when OK, the method's result element.
 */
public class SoapActionResponse {

	public static final int RESPONSE_CODE_OK = 0;
	public static final int RESPONSE_CODE_FAIL = 1;

	private final int mStatus;
	private final Element mResponse;

	public SoapActionResponse(int status, Element response) {
		mStatus = status;
		mResponse = response;
	}

	public int getStatus() {
		return mStatus;
	}

	public Element getResponse() {
		return mResponse;
	}
}
