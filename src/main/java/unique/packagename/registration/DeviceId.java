/*
 * Produces a stable identifier for this device. It takes the best available raw ID from the
 * Android ID, the telephony device ID, build fields or a stored random value. That ID gets a fixed
 * suffix, is hashed with StringUtils.md5, and is reformatted with dashes. The formatted result is
 * cached in a static field, so the raw sources are read only on the first call in each process.
 */
package unique.packagename.registration;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.jalvatra.util.Log;

import java.math.BigInteger;
import java.security.SecureRandom;

import unique.packagename.VippieApplication;
import unique.packagename.util.StringUtils;

public class DeviceId {
	
	private static final String UDID_PREFS = "pref.udid.random";
	private static final String UDID_RANDOM = "random_udid";

	private static final int MODEL_LENGTH = 4;
	/**
	 * Cached device ID in SIP instance like format.
	 */
	private static String sDeviceId;
	
	private static String getDeviceId() {
		String rawValue = generateUDID(VippieApplication.getContext()) + "Rinboo";
		return StringUtils.md5(rawValue);
	}
	
	public static String getDeviceIdSipInstanceLikeFormat() {
		if(sDeviceId==null) {
			StringBuilder stringBuilder = new StringBuilder(getDeviceId());
			// Each insert shifts the characters after it, so positions 8, 13, 18 and 23 produce
			// groups of 8, 4, 4, 4 and the remainder. A 32-character hash therefore becomes
			// 8-4-4-4-12.
			stringBuilder.insert(8, "-");
			stringBuilder.insert(13, "-");
			stringBuilder.insert(18, "-");
			stringBuilder.insert(23, "-");
			sDeviceId = stringBuilder.toString();
		}
		return sDeviceId;
	}
	//////////////////////////    NEW UDID GENERATION      ///////////////////////////////////

    private static String generateUDID(Context context) {
        String uuid = generateUdidProperWay(context);
        // The Android ID is preferred; the fallback chain runs only when isBadUDID rejects it.
        if (!isBadUDID(uuid))
            return uuid;
        return generateVippieRegistrationLikeUdidNew(context);

    }

    private static String generateUdidProperWay(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    public static String generateVippieRegistrationLikeUdidNew(Context context) {
		final TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		String udid = telephonyManager.getDeviceId();
		// A non-null telephony ID is returned without the isBadUDID check. Only when it is null
		// are the serial, the build ID, the Android ID and finally the stored random value tried,
		// in that order.
		if (udid == null) {
			String buildSerial = Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD ? Build.SERIAL : null;

			if (!isBadUDID(buildSerial))
				return buildSerial;
			String build_id = Build.ID;
			if (!isBadUDID(build_id))
				return build_id;
			String androidId = generateUdidProperWay(context);
			if (!isBadUDID(androidId))
				return androidId;
			udid = generateRandomUdid(context);
		}
		return udid;
	}

    private static String generateRandomUdid(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(UDID_PREFS, Context.MODE_PRIVATE);
        String udid = preferences.getString(UDID_RANDOM, "");
        // The random value is created once and kept in private preferences, so later calls and
        // later processes get the same value.
        if (StringUtils.isNullOrEmpty(udid)) {
            SharedPreferences.Editor edit = preferences.edit();
            SecureRandom secureRandom = new SecureRandom();
            // This is 64 random bits in hex, at most 16 characters; leading zeros are dropped, so
            // it can be shorter.
            udid = new BigInteger(64, secureRandom).toString(16);
            edit.putString(UDID_RANDOM, udid);
            edit.commit();
            Log.e("DeviceId : random udid " + udid);
        }
        return udid;
    }
	
    private static boolean isBadUDID(String udid) {
        // Rejects null, one specific fixed value, and anything shorter than 15 characters.
        return udid == null || udid.equals("9774d56d682e549c") || udid.length() < 15;
    }
}
