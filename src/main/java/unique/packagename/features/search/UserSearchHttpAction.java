/*
 * Describes the user search request for the HTTP layer: a form post of login, password, "t" (type)
 * and "q" (query) to /search.ashx. The layer then calls getActionResponse on the body, which turns
 * a JSON array into FoundUser objects.
 */
package unique.packagename.features.search;

import android.content.Context;

import org.apache.http.HttpEntity;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import unique.packagename.VippieApplication;
import unique.packagename.http.HttpActionResponse;
import unique.packagename.http.IHttpAction;

/**
 * Searches the service's users: by e-mail ("em"), number ("ph") or user id or name ("id"). The
 * answer is a JSON array of users; obj of an OK response is the list of FoundUser.
 */
class UserSearchHttpAction implements IHttpAction {

	private final String mQuery;
	private final String mType;

	UserSearchHttpAction(String query, String type) {
		mQuery = query;
		mType = type;
	}

	@Override
	public HttpActionResponse getActionResponse(String body, Map<String, String> headers) {
		try {
			JSONArray json = new JSONArray(body);
			ArrayList<FoundUser> users = new ArrayList<FoundUser>();
			for (int i = 0; i < json.length(); i++) {
				users.add(new FoundUser(json.getJSONObject(i)));
			}
			return new HttpActionResponse(HttpActionResponse.Status.OK, users);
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
		return VippieApplication.getWAServersProvider().createUri("/search.ashx");
	}

	@Override
	public Map<String, String> getHeaders(Context context) {
		return null;
	}

	@Override
	public HttpEntity getRequestBody() {
		// The credentials are read when the body is built, so they are those of the user logged in
		// at send time.
		List<NameValuePair> nvp = new ArrayList<NameValuePair>();
		nvp.add(new BasicNameValuePair("l", VippieApplication.getSettings().getUserName()));
		nvp.add(new BasicNameValuePair("p", VippieApplication.getSettings().getPassword()));
		nvp.add(new BasicNameValuePair("t", mType));
		nvp.add(new BasicNameValuePair("q", mQuery));
		try {
			return new UrlEncodedFormEntity(nvp, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			return null;
		}
	}
}
