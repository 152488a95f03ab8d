/*
 * Subclasses supply the action through getRequest, which runs on the background thread, and
 * receive the outcome in onResponseResult. The envelope is posted and the answer parsed as a DOM,
 * and the first element named after the method plus "Result" is returned. Every other outcome,
 * whether an error status, a missing element or any exception, comes back as FAIL.
 */
package unique.packagename.http;

import android.content.Context;
import android.os.AsyncTask;

import com.jalvatra.util.Log;

import java.util.Collections;

import javax.xml.parsers.DocumentBuilderFactory;

import okhttp3.Response;

import org.apache.http.entity.StringEntity;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Sends the SoapAction of getRequest() in the background and hands the outcome to
 * onResponseResult on the UI thread.
 */
public abstract class SoapRequestAsyncTask extends AsyncTask<Void, Void, SoapActionResponse> {

	protected final Context mContext;

	public SoapRequestAsyncTask(Context context) {
		mContext = context;
	}

	public abstract SoapAction getRequest();

	public abstract void onResponseResult(SoapActionResponse response);

	@Override
	protected SoapActionResponse doInBackground(Void... params) {
		SoapAction action = getRequest();
		try {
			StringEntity envelope = new StringEntity(action.getEnvelope(), "UTF-8");
			envelope.setContentType("text/xml; charset=utf-8");
			Response response = HttpRequestTask.send("POST", action.getUrl(), envelope,
					Collections.singletonMap("SOAPAction", "\"" + action.getSoapAction() + "\""));
			try {
				if (response.isSuccessful()) {
					DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
					// Without namespace awareness, local names stay unset; getElementsByTagNameNS
					// here and the getLocalName checks in parseResponse would then match nothing.
					factory.setNamespaceAware(true);
					NodeList results = factory.newDocumentBuilder().parse(response.body().byteStream())
							.getElementsByTagNameNS("*", action.getMethodName() + "Result");
					if (results.getLength() > 0) {
						return new SoapActionResponse(SoapActionResponse.RESPONSE_CODE_OK, (Element) results.item(0));
					}
				}
				// Reached for an error status or when the answer has no result element; both fall
				// through to FAIL after the close.
				Log.w("SoapRequestAsyncTask " + action.getMethodName() + " answered " + response.code());
			} finally {
				response.close();
			}
		} catch (Exception e) {
			Log.e("SoapRequestAsyncTask " + action.getMethodName() + " failed", e);
		}
		return new SoapActionResponse(SoapActionResponse.RESPONSE_CODE_FAIL, null);
	}

	@Override
	protected void onPostExecute(SoapActionResponse response) {
		onResponseResult(response);
	}
}
