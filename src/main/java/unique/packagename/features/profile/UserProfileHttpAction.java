/*
 * Describes a POST request for a user profile to the profile endpoint. The request is a UTF-8 form
 * with the account login "l" and password "p", plus "cl" when another user's login is given.
 * Credentials come from the constructor, or from settings at body-build time when the stored login
 * is empty. A response body of three characters or fewer counts as failure; otherwise the body is
 * returned whole in a one-element array.
 */
package unique.packagename.features.profile;

import android.content.Context;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.jalvatra.settings.Settings;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.entity.StringEntity;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HTTP;

import unique.packagename.VippieApplication;
import unique.packagename.http.HttpActionResponse;
import unique.packagename.http.IHttpAction;

public class UserProfileHttpAction implements IHttpAction {

  private static final String TAG = "MyProfileDownloadAction";
  private static final String ProfileRequestLink = "/profile.ashx";
  /**
   * May be null; the upload subclass passes null, and getRequestBody then reads settings.
   */
  final String sipLogin;
  final String sipPassword;
  /**
   * Set only by the single-argument constructor; sent as "cl" when non-empty.
   */
  String userLogin;

  /**
   * Reads the account credentials from settings once, when the action is constructed.
   */
  public UserProfileHttpAction(String userLogin) {
    Settings settings = VippieApplication.getSettings();
    this.sipLogin = settings.getUserName();
    this.sipPassword = settings.getPassword();
    this.userLogin = userLogin;
  }

  public UserProfileHttpAction(String sipLogin, String sipPassword) {
    this.sipLogin = sipLogin;
    this.sipPassword = sipPassword;
  }

  @Override
  public HttpMethod getHttpMethod() {
    return HttpMethod.POST;
  }

  @Override
  public String getUrl() {
    String urlString = VippieApplication.getWAServersProvider().createUri(ProfileRequestLink);
    return urlString;
  }

  @Override
  public HttpActionResponse getActionResponse(String s, Map<String, String> responseHeaders) {
    // Example: a body of "200" has length 3 and is treated as failure.
    if (s.length() <= 3) {
      return new HttpActionResponse(HttpActionResponse.Status.FAIL, "Get user profile failed.");
    } else {
      return new HttpActionResponse(HttpActionResponse.Status.OK, new String[] { s });
    }
  }

  @Override
  public StringEntity getRequestBody() {
    List<NameValuePair> nvps = new ArrayList<NameValuePair>(2);
    // An empty login makes the body use the current settings credentials instead of the fields.
    if (TextUtils.isEmpty(sipLogin)) {
      Settings settings = VippieApplication.getSettings();
      nvps.add(new BasicNameValuePair("l", settings.getUserName()));
      nvps.add(new BasicNameValuePair("p", settings.getPassword()));
    } else {
      nvps.add(new BasicNameValuePair("l", sipLogin));
      nvps.add(new BasicNameValuePair("p", sipPassword));
    }
    if (!TextUtils.isEmpty(userLogin)) {
      nvps.add(new BasicNameValuePair("cl", userLogin));
    }
    StringEntity body;
    try {
      body = new UrlEncodedFormEntity(nvps, HTTP.UTF_8);
    } catch (UnsupportedEncodingException e) {
      Log.e(TAG, "Cannot create Entity", e);
      // Returns null if UTF-8 encoding is unavailable.
      return null;
    }
    return body;
  }


  @Override
  public Map<String, String> getHeaders(Context context) {
    // Builds a Basic Authorization header from the fixed login and password joined by a colon,
    // Base64-encoded without line breaks; the context is not used.
    Map<String, String> headers = new HashMap<String, String>();
    String login="LOGIN_PLACEHOLDER";
    String password="PASSWORD_PLACEHOLDER";
    String authHeaderValue = "Basic " + Base64.encodeToString((login + ":" + password).getBytes(), Base64.NO_WRAP);
    headers.put("Authorization", authHeaderValue);
    return headers;
  }

}
