/*
 * Sends the user's profile fields to the personal-data endpoint, reusing the POST method and
 * headers of UserProfileHttpAction. The body is rebuilt from settings credentials and the stored
 * profile each time it is requested, with empty text fields sent as the literal "NULL". Its
 * response parsing accepts only the bodies "200" and "203" and hands the body on, and
 * UserProfileEditor.commitAndUpload interprets it.
 */
package unique.packagename.features.profile;

import android.content.Context;
import android.util.Log;

import com.jalvatra.settings.Settings;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.entity.StringEntity;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HTTP;

import unique.packagename.VippieApplication;
import unique.packagename.http.HttpActionResponse;
import unique.packagename.settings.SettingsStorage;
import unique.packagename.util.SafeSimpleDateFormat;
import unique.packagename.util.StringUtils;

public class UserProfileUploadHttpAction  extends UserProfileHttpAction {

  private static final String TAG = "MyProfileUploadHttpAc";
  /**
   * Formats the birthday as year-month-day for the "bd" field.
   */
  private final static SafeSimpleDateFormat BIRTHDAY_DATE_FORMAT = new SafeSimpleDateFormat("yyyy-MM-dd");
  private static final String PersonalDataLink = "/pd.ashx";
  /**
   * Needed only for getBirthdayString when checking whether a birthday is set.
   */
  private final Context context;

  public UserProfileUploadHttpAction(Context context) {
    // No credentials are passed: the body below reads them from settings.
    super(null, null);
    this.context = context;
  }

  @Override
  public String getUrl() {
    String urlString = VippieApplication.getWAServersProvider().createUri(PersonalDataLink);
    return urlString;
  }

  @Override
  public StringEntity getRequestBody() {
    // Eleven slots fit the most fields sent: l, p, fn, ln, em, co, ci, sx, tz, bd and sp.
    List<NameValuePair> nvps = new ArrayList<NameValuePair>(11);
    Settings settings = VippieApplication.getSettings();
    nvps.add(new BasicNameValuePair("l", settings.getUserName()));
    nvps.add(new BasicNameValuePair("p", settings.getPassword()));
    IUserProfile userProfile = UserProfileProvider.getMyProfile();
    nvps.add(new BasicNameValuePair("fn", handleValue(userProfile.getFirstName())));
    nvps.add(new BasicNameValuePair("ln", handleValue(userProfile.getLastName())));
    // "em" is left out entirely when the profile reports e-mail upload as disabled.
    if (userProfile.isEnableEmailUpload()){
      nvps.add(new BasicNameValuePair("em", handleValue(userProfile.getEmail())));
    }
    // The country is sent as stored, without the "NULL" substitution.
    nvps.add(new BasicNameValuePair("co", userProfile.getCountryIso()));
    nvps.add(new BasicNameValuePair("ci", handleValue(userProfile.getCity())));
    nvps.add(new BasicNameValuePair("sx", handleValue(userProfile.getSex())));
    // String.valueOf of an int is never empty, so "tz" always carries the number.
    nvps.add(new BasicNameValuePair("tz", handleValue(String.valueOf(userProfile.getTimeZone()))));
    // "1900-01-01" marks an unset birthday
    if( !userProfile.getBirthdayString(context).equals("1900-01-01"))
    {
      // Example: a birthday on 7 March 1985 is sent as "1985-03-07"; an unset birthday is sent as
      // "NULL".
      String birthdayString = BIRTHDAY_DATE_FORMAT.format(userProfile.getBirthday());
      nvps.add(new BasicNameValuePair("bd", birthdayString));
    }else{
      nvps.add(new BasicNameValuePair("bd", "NULL"));
    }
    nvps.add(new BasicNameValuePair("sp", prepareSharePhoneState(userProfile)));

    StringEntity body;
    try {
      body = new UrlEncodedFormEntity(nvps, HTTP.UTF_8);
    } catch (UnsupportedEncodingException e) {
      Log.e(TAG, "Cannot create Entity", e);
      return null;
    }
    return body;
  }

  /**
   * Replaces null or empty text with the literal "NULL".
   */
  private String handleValue(String value) {
    return StringUtils.isNullOrEmpty(value) ? "NULL" : value;
  }

  private String prepareSharePhoneState(IUserProfile userProfile) {
    // Sharing gives "1"; otherwise the decimal form of UserProfileOld.PHONE_HIDE is sent.
    return userProfile.getSharePhone() ? "1" : String.valueOf(UserProfileOld.PHONE_HIDE);
  }

  @Override
  public HttpActionResponse getActionResponse(String s, Map<String, String> responseHeaders) {
    // Only bodies "200" and "203" succeed. 203 also disables email upload in the per-user
    // "profile"+username store. The body is returned as obj, which commitAndUpload compares with
    // "203" and "409".
    if("200".equals(s) || "203".equals(s)){
      if("203".equals(s)){
        SettingsStorage storage = new SettingsStorage(VippieApplication.getContext(), "profile" + VippieApplication.getSettings().getUserName());
        storage.getEditor().putBoolean(MyProfileEntry.DISABLE_EMAIL_UPLOAD.getKey(), true).commit();
      }
      return new HttpActionResponse(HttpActionResponse.Status.OK, s);
    } else {
      return new HttpActionResponse(HttpActionResponse.Status.FAIL, s);
    }
  }
}
