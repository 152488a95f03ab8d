/*
 * Finds a numeric activation code in SMS text and keeps the code, a hash of the last used message
 * and the chosen input mode in application settings. getActivationCode parses the body first and
 * then compares its MD5 with the stored one, so each message yields a code only once.
 * readActivationCodeFromInbox instead queries the device SMS inbox for the newest matching message
 * and parses it without the hash check. Changing the input mode also clears any stored code.
 */
package unique.packagename.activation;

import android.app.Activity;
import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;

import com.jalvatra.util.Log;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import unique.packagename.VippieApplication;
import unique.packagename.settings.SettingsEditor;
import unique.packagename.util.StringUtils;

public class ActivationCodeFromSms {

    /**
     * Group 1 captures the run of digits after the fixed prefix and one space; for a body reading
     * the prefix, then " 4821 thanks", the code is "4821". The prefix and the digits must be on
     * the same line, because "." does not match line breaks here.
     */
    private static final Pattern ACTIVATION_CODE_PATTERN = Pattern.compile(String.format(".*%s ([0-9]+).*", "Your Rinboo code is:"));
    public static String INPUT_ACTIVATION_CODE_MODE = "sourceOfActiviationCode";

    /**
     * Values written by setInputActivationCodeMode and read back by getInputActivationCodeMode.
     */
    public static int SMS_ACTIVATION_CODE = 1;
    public static int MANUAL_ACTIVATION_CODE = 2;

    /**
     * 1. generate MD5 of the SMS 2. check if today's MD5 and old MD5 are same.
     * - if both are same, return null 3. If both old and new MD5s are different
     * - If activation code is found, return activation code. - If code is not
     * found, return null
     */
    public static String getActivationCode(String smsBody) {
    	
    	String activationCode = null;
    	
    	// Parsing comes first, so a message without a code returns null and leaves the stored hash
    	// untouched.
    	activationCode = parseActivationCode(smsBody);
    	
    	if (activationCode == null || activationCode.equals("")) {
    		return null;
    	}
    	
        // The hash covers the whole body, so the same code in a differently worded message counts
        // as new.
        String todayMD5 = StringUtils.md5(smsBody);
        String oldMD5 = loadOldMd5FromSetting();

        if (!todayMD5.equals(oldMD5)) {
            Log.d(String.format("Activation code is new. Store MD5 to settings: %s", todayMD5));
            // The new hash is stored before the code is returned, so a second call with the same
            // body returns null.
            storeMd5ToSetting(todayMD5);
            return activationCode;

        } else {
            Log.d(String.format("Activation code is old. Current MD5 from settings: %s", oldMD5));
            return null;
        }
    }

    private static String parseActivationCode(String smsBody) {

        String activationCode = null;
        //extract number from sms
        Matcher matcher = ACTIVATION_CODE_PATTERN.matcher(smsBody);

        boolean isFound = matcher.find();

        // The pattern declares exactly one group, so this succeeds whenever find matches.
        if (isFound && matcher.groupCount() == 1) {
            activationCode = matcher.group(1);
            Log.d("Found the pattern in SMS");
        } else {
            Log.d(String.format("Not found the pattern in SMS, whole body: %s, groups: %s", smsBody, matcher.groupCount()));
        }
        return activationCode;
    }

    /**
     * Instance method, unlike the rest of the class; it needs an Activity for its ContentResolver
     * and reads only the "body" column.
     */
    public String readActivationCodeFromInbox(Activity activity) {
        Log.d("readActivationCodeFromInbox");

        final String[] projection = new String[]{"body"};

        ContentResolver contentResolver = activity.getContentResolver();

        Uri inbox = Uri.parse("content://sms/inbox");
        // The doubled percent signs print as single ones, giving a LIKE filter of the form body
        // like '%prefix%', which matches the prefix anywhere in the message.
        String queryBody = String.format("body like '%%%s%%'", "Your Rinboo code is:");
        Cursor cursor = contentResolver.query(inbox, projection, queryBody, null, "date"
                + " desc");

        String code = null;
        // Sorting by date descending makes the first row the most recent matching SMS; older
        // matches are not tried even when this one does not parse.
        if (cursor != null && cursor.moveToFirst()) {
            code = parseActivationCode(cursor.getString(0));
        } else {
            Log.w(String.format("Not found SMS with activation code for contact: %s", "Rinboo"));
        }
        // The cursor is closed whether or not a row was found.
        if (cursor != null) {
            cursor.close();
        }
        return code;
    }

    public static void storeActivationCode(String activationCode) {
        SettingsEditor settingsEditor = VippieApplication.getSettings().getEditor();
        settingsEditor.get("settings_key_activation_code").setValue(activationCode);
        settingsEditor.commit();
    }

    private static String loadOldMd5FromSetting() {
        SettingsEditor settingsEditor = VippieApplication.getSettings().getEditor();
        return settingsEditor.get("settings_key_activation_code_md5").getValue();
    }

    private static void storeMd5ToSetting(String md5) {
        SettingsEditor settingsEditor = VippieApplication.getSettings().getEditor();
        settingsEditor.get("settings_key_activation_code_md5").setValue(md5);
        settingsEditor.commit();
    }

    public static int getInputActivationCodeMode() {
        SettingsEditor settingsEditor = VippieApplication.getSettings().getEditor();
        return settingsEditor.get("settings_key_activation_code_mode").getValueInt();
    }

    public static void setInputActivationCodeMode(int mode) {
        // The stored code is cleared to an empty string before the new mode is saved, so a code
        // from the previous mode is not kept.
        storeActivationCode("");
        SettingsEditor settingsEditor = VippieApplication.getSettings().getEditor();
        settingsEditor.get("settings_key_activation_code_mode").setValue(mode);
        settingsEditor.commit();
    }

}
