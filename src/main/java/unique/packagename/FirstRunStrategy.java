/*
 * Starts the events and notification services, marks the application as running, then uses the
 * account's "firstRun" user data to decide whether this launch is the first. On a first run it
 * logs device ids, prepares storage, writes the marker, records the first launch date and fetches
 * the user's profile. On later runs it only increments the stored launch counter.
 * Main.startMainActivity calls it each time the splash hands over to the main screen.
 */
package unique.packagename;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;

import com.jalvatra.util.Log;

import unique.packagename.contacts.auth.Authenticator;
import unique.packagename.events.service.EventsService;
import unique.packagename.features.profile.IUserProfile;
import unique.packagename.features.profile.UserProfileProvider;
import unique.packagename.notification.NotificationService;
import unique.packagename.registration.DeviceId;
import unique.packagename.settings.SettingsEditor;
import unique.packagename.util.StorageUtils;

public class FirstRunStrategy {

    /**
     * Returns true only when the "firstRun" marker was empty on entry; the marker is written
     * during that call, so later calls take the counter branch and return false.
     */
    public static boolean initialize(Activity activity) {


        EventsService.startService(activity);
        NotificationService.startService(activity);


        VippieApplication.setApplicationRunning(true);

        Account account = Authenticator.getAccount(activity);
        AccountManager accountManager = AccountManager.get(activity);
        // The marker is kept on the account, so removing the account (as Main.deleteAccount does)
        // also removes it and the next launch counts as a first run again.
        String firstTime = accountManager.getUserData(account, "firstRun");
        if (TextUtils.isEmpty(firstTime)) {
            Log.d("FirstRun initialize");
            Log.d("New device Id sip instance like: " + DeviceId.getDeviceIdSipInstanceLikeFormat());
            // The sip-instance id is always logged, but the registration id only when
            // READ_PHONE_STATE has been granted.
            if (ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_PHONE_STATE) ==
                    PackageManager.PERMISSION_GRANTED)
                Log.d("New device Id for reg: " + DeviceId.generateVippieRegistrationLikeUdidNew(activity));

            createDirectories(activity);

            accountManager.setUserData(account, "firstRun", "false");
            final SettingsEditor editor = VippieApplication.getSettings().getEditor();

            //store first app launch date for feedback request purposes
            if (!editor.get("feedback_request_shown").getValueBoolean() &&
                    Long.parseLong(editor.get("key_first_launch_date").getValue()) == 0) {
                // Reached only while no date is stored (the value parses to 0) and the feedback
                // request was never shown; the time is saved as epoch milliseconds in a string.
                long today = System.currentTimeMillis();
                editor.get("key_first_launch_date").setValue(String.valueOf(today));
                editor.commit();
            }

            // The downloaded profile's phone becomes the stored registration number; a profile
            // error is ignored and leaves the setting as it was.
            UserProfileProvider.fetchMyProfileIfNeeded(activity, new UserProfileProvider.OnProfileListener() {

                @Override
                public void onProfileDownloaded(IUserProfile userProfile) {
                    VippieApplication.getSettings().setRegistrationNumber(userProfile.getPhone());
                }

                @Override
                public void onProfileError() {}
            }, true);
            
        } else {
            SettingsEditor editor = VippieApplication.getSettings().getEditor();
            // For example, a stored 4 becomes 5, is written back and committed before logging.
            int launchCounter = editor.get("launch_counter").getValueInt() + 1;
            editor.get("launch_counter").setValue(launchCounter);
            editor.commit();
            Log.d("App launch counter value: " + launchCounter);
        }

        // Uses firstTime read before setUserData, so the result reflects the state at entry and
        // not the marker just written.
        return TextUtils.isEmpty(firstTime);
    }

    private static void createDirectories(Context context) {
        StorageUtils.init(context);
    }
}
