/*
 * Builds the HTTP request that asks the server for a channel-specific invitation text, and
 * classifies the reply. It supplies a POST method, a URL built from the stored API server setting,
 * no extra headers, and a form body with the device OS, the user's login and the channel type
 * code. getActionResponse then turns the raw reply into OK or FAIL. In both cases the reply text
 * is the only result.
 */
package unique.packagename.features.tellfriend;

import android.content.Context;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.message.BasicNameValuePair;

import unique.packagename.VippieApplication;
import unique.packagename.http.HttpActionResponse;
import unique.packagename.http.IHttpAction;

public class GetInvitationTextAction implements IHttpAction{
	private static final String TAG = "GetInvitationTextAction";
	private int type = 0;

	public GetInvitationTextAction(int type) {
		this.type = type;
	}

	@Override
	public HttpActionResponse getActionResponse(String response,
			Map<String, String> headers) {
		// A reply counts as success only if it is longer than three characters and has no
		// "errorMessage" substring. For example, "OK" (2 chars) or any error body gives FAIL. The
		// raw text is still returned as the single result, so callers read getResults()[0].
		if(response.length() > 3 && !response.contains("errorMessage")){
			return new  HttpActionResponse(HttpActionResponse.Status.OK, new String[] {response});
		} else {
			return new  HttpActionResponse(HttpActionResponse.Status.FAIL, new String[] {response});
		}
	}

	@Override
	public HttpMethod getHttpMethod() {
		return HttpMethod.POST;
	}

	@Override
	public String getUrl() {
		// The path is appended directly to the setting's value, so that value has to end with a
		// slash.
		return VippieApplication.getSettings().getEditor().get("api_server_url").getValue() + "api/customer/get_invitation_message/";
	}

	@Override
	public Map<String, String> getHeaders(Context context) {
		return null;
	}

	@Override
	public HttpEntity getRequestBody() {
		HttpEntity httpBody = null;
		try {
			List <NameValuePair> nvp = new ArrayList <NameValuePair> (2);
			nvp.add(new BasicNameValuePair("device_os", "and"));
			nvp.add(new BasicNameValuePair("login", VippieApplication.getSettings().getUserName()));
			// The type is one of the TellFriendUtils TYPE_* codes, for example 6 for SMS.
			nvp.add(new BasicNameValuePair("type", Integer.toString(this.type)));
			httpBody = new UrlEncodedFormEntity(nvp, "UTF-8");
		} catch(UnsupportedEncodingException e){
		}
		return httpBody;
	}

}
