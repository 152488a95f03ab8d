/*
 * Reads and writes one chat's settings in a shared preferences store, keying each value as
 * type:identity:field so that many chats share one file. Reads fall back to defaults when a key is
 * absent, and every write is applied asynchronously with apply(). save only sets the written flag,
 * which callers check to choose between these settings and the global ones.
 */
package unique.packagename.features.policies;

import android.content.SharedPreferences;
import android.net.Uri;
import android.provider.Settings;

import java.util.HashMap;
import java.util.Map;

import unique.packagename.settings.preference.VibrationPreference;

/**
 * The notification and media settings of one chat (type 0), one group chat (type 1), or the
 * global ones of either ("settings_global").
 */
public class Policy {

	/** Policy type of each event type: calls, voicemails and messages 0, group chats 1. */
	public static final Map<Integer, Integer> EVENT_TYPE_MAP = new HashMap<>();

	static {
		EVENT_TYPE_MAP.put(1, 0);
		EVENT_TYPE_MAP.put(2, 0);
		EVENT_TYPE_MAP.put(3, 0);
		EVENT_TYPE_MAP.put(4, 1);
	}

	private final SharedPreferences mStore;
	private final String mIdentify;
	private final int mType;

	Policy(SharedPreferences store, String identify, int type) {
		mStore = store;
		mIdentify = identify;
		mType = type;
	}

	private String key(String field) {
		// For example, type 1 with identity abc and field ringtone gives "1:abc:ringtone".
		return mType + ":" + mIdentify + ":" + field;
	}

	public String getIdentify() {
		return mIdentify;
	}

	public int getType() {
		return mType;
	}

	/** Whether these settings were ever saved; otherwise the global ones apply. */
	public boolean wasWritten() {
		return mStore.getBoolean(key("written"), false);
	}

	/** Muted and the mute not yet over; an expired mute is cleared. */
	public boolean isMuteEnabledAndValidate() {
		long until = mStore.getLong(key("mute_until"), 0);
		// A stored time in the past means the mute ran out, so the key is removed and false is
		// returned; 0 or an absent key means never muted.
		if (until > 0 && until < System.currentTimeMillis()) {
			mStore.edit().remove(key("mute_until")).apply();
			return false;
		}
		return until > 0;
	}

	public boolean enableCustomNotification() {
		return mStore.getBoolean(key("custom"), false);
	}

	public boolean enableSaveIncomingMedia() {
		return mStore.getBoolean(key("save_media"), false);
	}

	public Uri getMessageRingtoneUri() {
		String uri = mStore.getString(key("ringtone"), null);
		// With no stored ringtone, the system default notification sound is used.
		return uri == null ? Settings.System.DEFAULT_NOTIFICATION_URI : Uri.parse(uri);
	}

	public VibrationPreference.Type getMessageVibrateType() {
		// A stored name that is not a Type constant makes valueOf throw; an absent key gives
		// TYPE_DEFAULT.
		return VibrationPreference.Type.valueOf(mStore.getString(key("vibrate"),
				VibrationPreference.Type.TYPE_DEFAULT.name()));
	}

	public String getmGroupNotificationId() {
		return mStore.getString(key("group_channel"), null);
	}

	public void setmGroupNotificationId(String id) {
		mStore.edit().putString(key("group_channel"), id).apply();
	}

	public String getmMessageNotifcationId() {
		return mStore.getString(key("message_channel"), null);
	}

	public void setmMessageNotifcationId(String id) {
		mStore.edit().putString(key("message_channel"), id).apply();
	}

	public void save() {
		// Setting the other fields does not set this flag; only save does.
		mStore.edit().putBoolean(key("written"), true).apply();
	}
}
