/*
 * Describes one POST to the web server, run by HttpRequestTask. getRequestBody builds the form
 * from the stored login, the password and the numbers, and getActionResponse turns the reply into
 * an HttpActionResponse. ContactsSyncAdapter passes its map of normalized numbers to names and
 * reads the object of an OK result as a map of number to login.
 */
package unique.packagename.contacts.sync;

import android.content.Context;
import android.text.TextUtils;

import org.apache.http.HttpEntity;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import unique.packagename.VippieApplication;
import unique.packagename.http.HttpActionResponse;
import unique.packagename.http.IHttpAction;

/**
 * Asks the web server which of the given normalized numbers belong to its users. The answer is a
 * JSON object, number to login; obj of an OK response is that map. With names (the user allowed
 * the upload of the phone book) the server also keeps number and name of each contact.
 */
public class BuddiesHttpAction implements IHttpAction {

	private final Map<String, String> mNumbers;
	private final boolean mUpload;

	/** numbers: normalized number to the contact's name. */
	public BuddiesHttpAction(Map<String, String> numbers, boolean upload) {
		mNumbers = numbers;
		mUpload = upload;
	}

	@Override
	public HttpActionResponse getActionResponse(String body, Map<String, String> headers) {
		// Every key of the top-level JSON object becomes a number with its login. A body that is
		// not a JSON object, an empty one included, gives FAIL carrying the raw body.
		try {
			JSONObject json = new JSONObject(body);
			Map<String, String> buddies = new HashMap<String, String>();
			for (Iterator<String> it = json.keys(); it.hasNext();) {
				String number = it.next();
				buddies.put(number, json.getString(number));
			}
			return new HttpActionResponse(HttpActionResponse.Status.OK, buddies);
		} catch (JSONException e) {
			return new HttpActionResponse(HttpActionResponse.Status.FAIL, body);
		}
	}

	@Override
	public HttpMethod getHttpMethod() {
		return HttpMethod.POST;
	}

	@Override
	public String getUrl() {
		return VippieApplication.getWAServersProvider().createUri("/buddies.ashx");
	}

	@Override
	public Map<String, String> getHeaders(Context context) {
		// Adds no headers, because the credentials travel in the form body.
		return null;
	}

	@Override
	public HttpEntity getRequestBody() {
		List<NameValuePair> nvp = new ArrayList<NameValuePair>();
		nvp.add(new BasicNameValuePair("l", VippieApplication.getSettings().getUserName()));
		nvp.add(new BasicNameValuePair("p", VippieApplication.getSettings().getPassword()));
		// All numbers go in one comma-separated field, in the map's iteration order; for example,
		// keys 4811 and 4822 give 4811,4822.
		nvp.add(new BasicNameValuePair("n", TextUtils.join(",", mNumbers.keySet())));
		if (mUpload) {
			// With the upload, the whole map is also sent as a JSON object of number to name.
			nvp.add(new BasicNameValuePair("c", new JSONObject(mNumbers).toString()));
		}
		try {
			return new UrlEncodedFormEntity(nvp, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			return null;
		}
	}
}
