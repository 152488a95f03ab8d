/*
 * Keeps the logged-in user's own profile in a SharedPreferences file named "profile" plus the user
 * name, so each account on the device has its own copy. getMyProfile wraps that file in a
 * MyProfile view, and its edit() hands out a UserProfileEditor. fetchMyProfileIfNeeded chooses
 * between three paths: re-uploading pending changes, reusing the stored copy, or downloading
 * through UserProfileHttpAction. A download goes through storeProfile, which maps the server's
 * short JSON names onto editor setters. Results reach callers through OnProfileListener.
 */
package unique.packagename.features.profile;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.jalvatra.settings.Settings;
import com.jalvatra.util.Log;

import java.text.ParseException;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

import unique.packagename.R;
import unique.packagename.VippieApplication;
import unique.packagename.http.HttpActionResponse;
import unique.packagename.http.HttpRequestAsyncTask;
import unique.packagename.util.SafeSimpleDateFormat;

/**
 * The user's own profile: kept in the store "profile" + user name, fetched from /profile.ashx and
 * uploaded to /pd.ashx (UserProfileEditor.commitAndUpload).
 */
public class UserProfileProvider {

	public interface OnProfileListener {
		void onProfileDownloaded(IUserProfile userProfile);

		void onProfileError();
	}

	/**
	 * getBirthdayString gives this when no birthday is stored; it is in the same yyyy-MM-dd form
	 * as BIRTHDAY_FORMAT.
	 */
	private static final String NO_BIRTHDAY = "1900-01-01";
	private static final SafeSimpleDateFormat BIRTHDAY_FORMAT = new SafeSimpleDateFormat("yyyy-MM-dd");

	/**
	 * The file name is rebuilt on every call, so a change of user name switches files; the user
	 * "anna", for example, reads "profileanna".
	 */
	static SharedPreferences getPreferences() {
		return VippieApplication.getContext().getSharedPreferences(
				"profile" + VippieApplication.getSettings().getUserName(), Context.MODE_PRIVATE);
	}

	public static IUserProfile getMyProfile() {
		return new MyProfile(getPreferences());
	}

	/** The icon of a presence state: 0 (the default) is available, any other state away. */
	public static int getPresenceIcon(int presenceStatus) {
		return presenceStatus == 0 ? R.drawable.presence_online : R.drawable.presence_away;
	}

	/**
	 * Uploads changes an earlier upload left behind, else fetches the profile when it never was
	 * fetched or when forced; the listener (may be null) hears the outcome.
	 */
	public static void fetchMyProfileIfNeeded(Activity activity, final OnProfileListener listener, boolean force) {
		SharedPreferences preferences = getPreferences();
		// A pending upload goes first, even when force is set; the listener is then handed to
		// commitAndUpload rather than told here.
		if (preferences.getBoolean(MyProfileEntry.PERFORM_UPLOAD.getKey(), false)) {
			getMyProfile().edit().commitAndUpload(activity, listener);
			return;
		}
		// The stored copy is reused only when the caller does not force a fetch and storeProfile
		// has succeeded before, because storeProfile is what sets this flag.
		if (!force && preferences.getBoolean(MyProfileEntry.ANY_FETCH_FROM_SERVER_DONE.getKey(), false)) {
			if (listener != null) {
				listener.onProfileDownloaded(getMyProfile());
			}
			return;
		}
		Settings settings = VippieApplication.getSettings();
		new HttpRequestAsyncTask(activity) {
			@Override
			public void onResponseResult(HttpActionResponse response) {
				// The body is stored only on an OK status, and its text is the first result. Any
				// other status, or a body storeProfile rejects, ends in onProfileError.
				boolean stored = HttpActionResponse.Status.OK.equals(response.getStatus())
						&& storeProfile(response.getResults()[0]);
				if (listener == null) {
					return;
				}
				if (stored) {
					listener.onProfileDownloaded(getMyProfile());
				} else {
					listener.onProfileError();
				}
			}
		}.execute(new UserProfileHttpAction(settings.getUserName(), settings.getPassword()));
	}

	/** Stores a profile as /profile.ashx gives it (JSON, fields named as /pd.ashx takes them). */
	static boolean storeProfile(String body) {
		try {
			// All fields go into one editor, which is committed at the end. A JSON or date error
			// thrown before commit therefore leaves the store exactly as it was, and the method
			// returns false.
			JSONObject json = new JSONObject(body);
			IUserProfileEditor editor = getMyProfile().edit()
					.setLogin(value(json, "l"))
					.setFirstName(value(json, "fn"))
					.setLastName(value(json, "ln"))
					.setEmail(value(json, "em"))
					.setPhone(value(json, "ph"))
					.setCountryIso(value(json, "co"))
					.setCity(value(json, "ci"))
					.setSex(value(json, "sx"))
					.setTimeZone(json.optInt("tz"))
					.setSharePhone("1".equals(json.optString("sp")))
					.anyFetchFromServerDone(true);
			// A missing or empty "bd" leaves any stored birthday untouched, because the setter is
			// never called. A value such as "1985-03-07" is parsed as yyyy-MM-dd.
			String birthday = value(json, "bd");
			if (!TextUtils.isEmpty(birthday)) {
				editor.setBirthDay(BIRTHDAY_FORMAT.parse(birthday));
			}
			editor.commit();
			return true;
		} catch (JSONException | ParseException e) {
			Log.e("Cannot read profile " + body, e);
			return false;
		}
	}

	/**
	 * Missing fields come back as "", and the server's literal "NULL" is also turned into "". For
	 * example, {"fn":"NULL"} stores an empty first name.
	 */
	private static String value(JSONObject json, String name) {
		String value = json.optString(name);
		return "NULL".equals(value) ? "" : value;
	}

	/**
	 * Holds no copies of its own: every getter reads the preferences again, so commits made after
	 * it was created are seen.
	 */
	private static class MyProfile implements IUserProfile {
		private final SharedPreferences mPreferences;

		MyProfile(SharedPreferences preferences) {
			mPreferences = preferences;
		}

		/**
		 * A key that was never stored reads as "".
		 */
		private String get(MyProfileEntry entry) {
			return mPreferences.getString(entry.getKey(), "");
		}

		@Override
		public String getFirstName() {
			return get(MyProfileEntry.FIRST_NAME);
		}

		@Override
		public String getLastName() {
			return get(MyProfileEntry.LAST_NAME);
		}

		@Override
		public String getEmail() {
			return get(MyProfileEntry.EMAIL);
		}

		@Override
		public String getPhone() {
			return get(MyProfileEntry.PHONE);
		}

		@Override
		public String getCountryIso() {
			return get(MyProfileEntry.COUNTRY_ISO);
		}

		@Override
		public String getCity() {
			return get(MyProfileEntry.CITY);
		}

		@Override
		public String getSex() {
			return get(MyProfileEntry.SEX);
		}

		@Override
		public int getTimeZone() {
			return mPreferences.getInt(MyProfileEntry.TIME_ZONE.getKey(), 0);
		}

		@Override
		public String getBirthdayString(Context context) {
			Date birthday = getBirthday();
			return birthday == null ? NO_BIRTHDAY : BIRTHDAY_FORMAT.format(birthday);
		}

		@Override
		public Date getBirthday() {
			// The birthday is kept as milliseconds in text form. "" means no birthday, which gives
			// null here and NO_BIRTHDAY from getBirthdayString.
			String millis = get(MyProfileEntry.BIRTHDAY);
			return TextUtils.isEmpty(millis) ? null : new Date(Long.parseLong(millis));
		}

		@Override
		public String getUserName() {
			return get(MyProfileEntry.USERNAME);
		}

		@Override
		public boolean getSharePhone() {
			return mPreferences.getBoolean(MyProfileEntry.SHARE_PHONE.getKey(), false);
		}

		@Override
		public int getPresenceStatus() {
			return mPreferences.getInt(MyProfileEntry.PRESENCE_STATUS.getKey(), 0);
		}

		@Override
		public boolean isEnableEmailUpload() {
			// The stored flag means disabled, so it is negated; an absent key means uploading is
			// enabled.
			return !mPreferences.getBoolean(MyProfileEntry.DISABLE_EMAIL_UPLOAD.getKey(), false);
		}

		@Override
		public IUserProfileEditor edit() {
			// Each call starts a fresh SharedPreferences editor, and nothing is written until that
			// editor commits.
			return new UserProfileEditor(mPreferences.edit());
		}
	}
}
