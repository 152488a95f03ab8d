/*
 * Presents the app's settings as a header list of preference screens and runs the account actions
 * those headers start: logout, deactivation, display-name change and contact-sync permission
 * handling. Header clicks either open one of the nested preference fragments, which
 * isValidFragment whitelists, or start a dialog or activity. Logout and deactivation end on the
 * same path: a server call runs, mHandler receives MESSAGE_CLEAR_DATA on the main thread, and
 * deleteAppAccount cancels contact sync, exits the app and removes the account. The fragments keep
 * their checkboxes in step with VippieApplication.getSettings(), AccountManager user data or the
 * voicemail server, and several restart the launcher activity after changing sync state.
 */
package unique.packagename.settings;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.preference.RingtonePreference;
import android.provider.ContactsContract;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.text.TextUtils;
import android.view.MenuItem;
import android.widget.ListAdapter;
import android.widget.Toast;

import com.jalvatra.settings.Settings;
import com.jalvatra.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

import pub.devrel.easypermissions.AppSettingsDialog;
import pub.devrel.easypermissions.EasyPermissions;

import unique.packagename.R;
import unique.packagename.VippieApplication;
import unique.packagename.contacts.auth.Authenticator;
import unique.packagename.features.profile.UserDidNumberActivity;
import unique.packagename.features.recharge.TopUpPopUp;
import unique.packagename.features.starredmessages.StarredMessagesActivity;
import unique.packagename.features.voicemail.Voicemail;
import unique.packagename.http.FastPostHttp;
import unique.packagename.service.cloud.CloudMessagingRegistrationListener;
import unique.packagename.service.cloud.CloudMessagingUtil;
import unique.packagename.settings.preference.CustomHeaderAdapter;
import unique.packagename.settings.preference.PreferenceGreetingVoicemail;
import unique.packagename.settings.preference.VippiePrefenceFragment;
import unique.packagename.settings.preference.VippiePreferenceActivity;

/**
 * A {@link PreferenceActivity} that presents a set of application settings. On
 * handset devices, settings are presented as a single list. On tablets,
 * settings are split by category, with category headers shown to the left of
 * the list of settings.
 */
@SuppressWarnings("deprecation")
public class SettingsActivity extends VippiePreferenceActivity
        implements EasyPermissions.PermissionCallbacks,
        CloudMessagingRegistrationListener {

    /**
     * Message codes handled by mHandler: 0 starts the deactivation request, 1 deletes the account
     * and app data, 2 exits the app. The deactivate dialog and the worker thread both reach the
     * main thread through these codes.
     */
    public static final int MESSAGE_TRY_DEACTIVATE = 0;
    public static final int MESSAGE_CLEAR_DATA = 1;
    public static final int MESSAGE_EXIT = 2;
    /**
     * Boolean extra read by mLogoutReceiver; a missing extra counts as false, so it shows the
     * abort toast rather than logging out.
     */
    public static final String LOGOUT_STATE = "logout_state";
    /**
     * Request code for the display-name screen; onActivityResult acts only on this code with
     * RESULT_OK.
     */
    private static final int ACTION_GET_DISPLAY_NAME = 10;

    /**
     * Compared by exact string equality with the deactivation response: "200" leads to data
     * clearing, any other non-null text such as "500" shows the error toast.
     */
    public static final String WS_RESPONSE_OK = "200";

    /**
     * Relative path turned into a full address by the servers provider's createUri in
     * deactivateAccount.
     */
    public static final String DEACTIVATE_WS_LINK = "/remove.ashx";
    /**
     * Holds the header list from onBuildHeaders; setListAdapter reads it and, on a later call,
     * trims it in place.
     */
    private List<Header> mHeaders;
    /**
     * Logs out when the intent carries LOGOUT_STATE true; otherwise only tells the user the logout
     * was aborted.
     */
    private BroadcastReceiver mLogoutReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getBooleanExtra(LOGOUT_STATE, false)) {
                logout();
            } else {
                Toast.makeText(context, R.string.settings_logout_abort_msg,
                        Toast.LENGTH_SHORT).show();
            }
        }
    };

    /**
     * Created during field initialisation on the main thread, so it is bound to the main looper;
     * the worker thread in tryDeactivateAccount uses it to get back to that thread.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case MESSAGE_TRY_DEACTIVATE:
                    tryDeactivateAccount();
                    break;
                case MESSAGE_CLEAR_DATA:
                    deleteAppAccount();
                    break;
                case MESSAGE_EXIT:
                    exitDialer();
                    break;
                default:
                    break;
            }
        }

        // Exits without clearing data, unlike MESSAGE_CLEAR_DATA.
        private void exitDialer() {
            VippieApplication.exitApp();
        }
    };

    /**
     * Sets the restart-on-exit flag before queueing the clear step, because deleteAppAccount calls
     * VippieApplication.exitApp and the flag has to be in place by then.
     */
    private void logout() {
        VippieApplication.setRestartOnExit(true);
        postClearMessage();
    }

    /**
     * Reached after the cloud token is withdrawn from the server in the logout dialog; only then
     * is local account data cleared.
     */
    @Override
    public void onUnRegistered() {
        logout();
    }

    @Override
    public void onFailed() {
        // runOnUiThread lets onFailed be called from any thread and still show the toast on the
        // main thread; the account is kept.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(SettingsActivity.this, R.string.settings_logout_abort_msg,
                        Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Does nothing when Authenticator.getAccount returns null, which is also what ends the
     * repeated calls started from the removal callback.
     */
    private void deleteAppAccount() {
        final AccountManager accountManager = AccountManager.get(this);
        final Account account = Authenticator.getAccount(this);

        if (account != null) {
            // Stops any running contact sync on the account before it is removed.
            ContentResolver.cancelSync(account, ContactsContract.AUTHORITY);

            VippieApplication.exitApp();

            // After the account manager finishes, app data is cleared and deleteAppAccount runs
            // again; this repeats as long as Authenticator.getAccount still returns an account.
            final AccountManagerCallback<Boolean> callback = new AccountManagerCallback<Boolean>() {
                @Override
                public void run(AccountManagerFuture<Boolean> result) {
                    VippieApplication.clearData(SettingsActivity.this);
                    deleteAppAccount();
                }
            };

            // A null handler makes AccountManager run the callback on the main thread.
            accountManager.removeAccount(account, callback, null);
        }
    }

    /**
     * Sends the deactivation request on a new thread, since a blocking network call is not allowed
     * on the main thread, then reports back through mHandler.
     */
    private void tryDeactivateAccount() {

        new Thread(new Runnable() {

            public void run() {
                String response = deactivateAccount();
                Log.d("SettingsActivity: ws response after deactivate: " + response);
                // A null response, which deactivateAccount returns after any exception, ends the
                // thread without a toast or data change.
                if (response != null) {
                    if (WS_RESPONSE_OK.equals(response)) {
                        onApiDeactivated();
                    } else {
                        onApiError();
                    }
                }
            }

            private void onApiError() {
                // Posted to mHandler because a Toast has to be created on a thread with a looper,
                // which this worker thread does not have.
                mHandler.post(new Runnable() {

                    @Override
                    public void run() {
                        Toast.makeText(SettingsActivity.this, getText(R.string.error_deactivating),
                                Toast.LENGTH_LONG).show();

                    }
                });
            }

            private void onApiDeactivated() {
                // postClearMessage only posts to mHandler, so it may be called from this worker
                // thread.
                postClearMessage();
            }
        }).start();
    }

    /**
     * Posts the stored user name as "l" and password as "p" and returns whatever
     * FastPostHttp.request returns, or null if it throws.
     */
    private String deactivateAccount() {
        List<NameValuePair> parameters = new ArrayList<NameValuePair>(2);
        Settings settings = VippieApplication.getSettings();
        parameters.add(new BasicNameValuePair("l", settings.getUserName()));
        parameters.add(new BasicNameValuePair("p", settings.getPassword()));
        FastPostHttp httpPoster = new FastPostHttp();
        String result = null;

        try {
            result = httpPoster.request(parameters,
                    VippieApplication.getWAServersProvider().createUri(DEACTIVATE_WS_LINK));
        } catch (Exception e) {
            // Any exception, including network failures, is only logged; the null result tells
            // tryDeactivateAccount to stop.
            Log.e("Error deactivating account ", e);
        }
        return result;
    }

    /**
     * Posts a runnable that then sends MESSAGE_CLEAR_DATA, so deleteAppAccount runs on the main
     * thread in a later pass of the looper, after the caller has returned.
     */
    private void postClearMessage() {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                mHandler.sendEmptyMessage(MESSAGE_CLEAR_DATA);
            }
        });
    }

    /**
     * Keeps only the size bits of screenLayout: a layout whose size bits are LARGE (3) gives
     * false, XLARGE (4) gives true.
     */
    private static boolean isXLargeTablet(Context context) {
        return (context.getResources().getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_XLARGE;
    }

    /**
     * One static listener shared by every bound preference; it always returns true, so the new
     * value is also saved.
     */
    private static Preference.OnPreferenceChangeListener sBindPreferenceSummaryToValueListener =
            new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object value) {
                    String stringValue = value.toString();

                    if (preference instanceof ListPreference) {
                        // For list preferences, look up the correct display value in
                        // the preference's 'entries' list.
                        ListPreference listPreference = (ListPreference) preference;
                        // findIndexOfValue returns -1 when no entry value matches, which clears
                        // the summary. Example: entry values {"15","30"} with entries {"15
                        // fps","30 fps"} and value "30" give index 1 and summary "30 fps".
                        int index = listPreference.findIndexOfValue(stringValue);

                        preference.setSummary(index >= 0
                                ? listPreference.getEntries()[index]
                                : null);

                    } else if (preference instanceof RingtonePreference) {
                        // For ringtone preferences, look up the correct display value
                        // using RingtoneManager.
                        if (TextUtils.isEmpty(stringValue)) {
                            // Empty values correspond to 'silent' (no ringtone).
                            preference.setSummary(R.string.pref_ringtone_silent);

                        } else {
                            // An empty string never gets here; it was already shown as silent.
                            Ringtone ringtone = RingtoneManager.getRingtone(
                                    preference.getContext(), Uri.parse(stringValue));

                            // getRingtone can return null when the URI cannot be resolved, so the
                            // summary is cleared instead of showing a stale title.
                            if (ringtone == null) {
                                // Clear the summary if there was a lookup error.
                                preference.setSummary(null);
                            } else {
                                // Set the summary to reflect the new ringtone display
                                // name.
                                String name = ringtone.getTitle(preference.getContext());
                                preference.setSummary(name);
                            }
                        }

                    } else {
                        // For all other preferences, set the summary to the value's
                        // simple string representation.
                        preference.setSummary(stringValue);
                    }
                    return true;
                }
            };

    /**
     * Attaches the shared listener, then calls it once with the stored string so the summary is
     * right before any edit. A key with nothing saved is read as "", which a ListPreference shows
     * as no summary.
     */
    private static void bindPreferenceSummaryToValue(Preference preference) {
        preference.setOnPreferenceChangeListener(sBindPreferenceSummaryToValueListener);

        sBindPreferenceSummaryToValueListener.onPreferenceChange(preference,
                PreferenceManager
                        .getDefaultSharedPreferences(preference.getContext())
                        .getString(preference.getKey(), ""));
    }

    /**
     * Binds a preference's summary to its value. More specifically, when the
     * preference's value is changed, its summary (line of text below the
     * preference title) is updated to reflect the value. The summary is also
     * immediately updated upon calling this method. The exact display format is
     * dependent on the type of preference.
     *
     * @see #sBindPreferenceSummaryToValueListener
     */
    private static void bindPreferenceSummaryToValueBoolean(Preference preference) {
        // The stored Boolean goes through value.toString(), so a non-list preference shows "true"
        // or "false"; an unset key reads as false.
        preference.setOnPreferenceChangeListener(sBindPreferenceSummaryToValueListener);

        sBindPreferenceSummaryToValueListener.onPreferenceChange(preference,
                PreferenceManager
                        .getDefaultSharedPreferences(preference.getContext())
                        .getBoolean(preference.getKey(), false));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Writes the app's Settings into the default SharedPreferences after super.onCreate, so
        // the preference screens, which read those keys, show current values.
        VippieApplication.getSettings().getEditor()
                .saveToPreferences(PreferenceManager.getDefaultSharedPreferences(this));
        setupActionBar();
    }

    private void setupActionBar() {
        // Show the Up button in the action bar.
        ActionBar actionBar = getSupportActionBar();
        // getSupportActionBar can return null when the theme has no action bar.
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    public void onHeaderClick(Header header, int position) {
        // The framework's handling runs first and opens the fragment of headers that name one; the
        // checks below only add actions for headers that do not.
        super.onHeaderClick(header, position);

        // Each check is a separate if, but resource ids are unique, so one click matches at most
        // one branch.
        if (header.id == R.id.settings_header_starred_messages) {
            Intent starredSettings = new Intent(this, StarredMessagesActivity.class);
            // The "all" extra is set to true for the starred-messages screen.
            starredSettings.putExtra("all", true);
            startActivity(starredSettings);
        }

        if (header.id == R.id.settings_header_change_username) {
            changeDisplayName();
        }

        if (header.id == R.id.settings_header_vippie_notifications) {
            startActivity(new Intent(this, SettingsNotificationsActivity.class));
        }

        if (header.id == R.id.settings_header_logout) {
            showSureLogoutDialog();
        }

        if (header.id == R.id.settings_header_deactivate) {
            showSureDeactivateDialog();
        }

        if (header.id == R.id.settings_header_vippie_tutorial) {
            // The tutorial and terms headers both open TopUpPopUp with a URL string resource in
            // the "extra_url" extra.
            final String vippieTutorial = getString(R.string.dialer_website);
            Intent vippieWebPageIntent = new Intent(SettingsActivity.this, TopUpPopUp.class)
                    .putExtra("extra_url", vippieTutorial);
            startActivity(vippieWebPageIntent);
        }


        if (header.id == R.id.settings_header_term_of_using) {
            final String vippieTermOfUsing = getString(R.string.dialer_privacy);
            Intent vippieTermOfUsingActivity = new Intent(SettingsActivity.this, TopUpPopUp.class)
                    .putExtra("extra_url", vippieTermOfUsing);
            startActivity(vippieTermOfUsingActivity);
        }
    }

    /**
     * Builds the header list shown with CustomHeaderAdapter. The list onBuildHeaders stored in
     * mHeaders loses its first and last header. After a restore mHeaders is still null: the
     * adapter then holds the headers as they were saved, already trimmed, and they are shown as
     * they are.
     */
    @Override
    public void setListAdapter(ListAdapter adapter) {
        // Hide divider only for up first native SettingsActivity
        if (mHeaders == null) {
            // First call: the adapter's items are copied in order into a new list, since mHeaders
            // is still null here.
            mHeaders = new ArrayList<Header>();
            int N = adapter.getCount();
            for (int i = 0; i < N; i++) {
                mHeaders.add((Header) adapter.getItem(i));
            }
        } else {
            // remove(int) drops the first and last header by position. A list with fewer than
            // two entries throws IndexOutOfBoundsException.
            mHeaders.remove(0);
            mHeaders.remove(mHeaders.size() - 1);
        }

        // The divider layout and the final true are used for every header in the list.
        super.setListAdapter(new CustomHeaderAdapter(this, mHeaders, R.layout.custom_header_view_with_divider,
                true));
    }

    private void changeDisplayName() {
        // The result comes back to onActivityResult under ACTION_GET_DISPLAY_NAME.
        startActivityForResult(UserDidNumberActivity.newInstance(this, false), ACTION_GET_DISPLAY_NAME);
    }

    private void openLegalWebView() {
        // Opens the EULA string resource in TopUpPopUp, as the tutorial and terms headers do.
        final String dialerEula = getString(R.string.dialer_eula);
        Intent webIntent = new Intent(this, TopUpPopUp.class).putExtra("extra_url", dialerEula);
        startActivity(webIntent);
    }

    /**
     * Yes sends MESSAGE_TRY_DEACTIVATE to mHandler; cancel leaves everything unchanged.
     */
    public void showSureDeactivateDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.settings_deactivate_title);
        builder.setMessage(getString(R.string.settings_deactivate_msg));
        builder.setPositiveButton(R.string.button_yes, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                mHandler.sendEmptyMessage(MESSAGE_TRY_DEACTIVATE);
            }
        });
        builder.setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Do nothing
            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    private void showSureLogoutDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.settings_logout_title);
        builder.setMessage(getString(R.string.settings_logout_msg));
        builder.setPositiveButton(R.string.button_yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Passes this activity, which implements onUnRegistered and onFailed, so the
                // outcome decides whether the logout goes on.
                CloudMessagingUtil.sendCloudTokenToAPIServer(false, SettingsActivity.this);
            }
        });
        builder.setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Do nothing
            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            if (requestCode == ACTION_GET_DISPLAY_NAME) {
                // The chosen display name travels in the result intent's action string; the SIP
                // account is then rebuilt so it carries the new name.
                VippieApplication.getSettings().setDisplayName(data.getAction());

                // Update display name for sip account
                VippieApplication.getSipManager().createOrModifyAccount();
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The Up button closes the settings screen rather than navigating to a parent.
        if (id == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean onIsMultiPane() {
        // Two-pane layout is used only on extra-large screens.
        return isXLargeTablet(this);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public void onBuildHeaders(List<PreferenceActivity.Header> target) {
        loadHeadersFromResource(R.xml.settings, target);
        // mHeaders refers to the framework's own target list, so the removal below also changes
        // what is shown.
        mHeaders = target;
        Header legalHeader = null;
        for (Header header : mHeaders) {
            if (header.id == R.id.settings_header_version) {
                // The version header's summary is replaced with the running app version.
                header.summary = VippieApplication.getAppVersion();
            }
            if (header.id == R.id.settings_header_legal) {
                legalHeader = header;
            }
        }

        // The legal header is taken out of the list so it is not shown; when none was found,
        // remove is called with null.
        mHeaders.remove(legalHeader);
    }

    /**
     * This method stops fragment injection in malicious applications.
     * Make sure to deny any unknown fragments here.
     */
    protected boolean isValidFragment(String fragmentName) {
        // Only these seven fragment classes may be started from a header or intent; any other name
        // returns false and is refused by PreferenceActivity.
        return VippiePrefenceFragment.class.getName().equals(fragmentName) ||
                SipPreferences.class.getName().equals(fragmentName) ||
                ScreenVideoPreferences.class.getName().equals(fragmentName) ||
                VoiceMailPreferences.class.getName().equals(fragmentName) ||
                ContactsSynchronizationPreferences.class.getName().equals(fragmentName) ||
                SystemPreferences.class.getName().equals(fragmentName) ||
                DialpadPreferences.class.getName().equals(fragmentName);
    }

    @Override
    public void onPermissionsGranted(int requestCode, @NonNull List<String> perms) {
        // 13 is the code SystemPreferences passes to requestPermissions, so only that
        // contact-permission request restarts the app here.
        if (requestCode == 13) {
            AccountManager am = AccountManager.get(this);
            Account account = Authenticator.getAccount(this);
            // Resets the contact-sync-finished marker to "" and relaunches the launcher activity
            // with CLEAR_TOP, then closes this screen.
            am.setUserData(account, "com.rinboo.sip.CONTACTS_FINISHED_SYNC", "");
            Intent launchIntent = getPackageManager().getLaunchIntentForPackage(getPackageName());
            launchIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(launchIntent);

            finish();
        }
    }

    @Override
    public void onPermissionsDenied(int requestCode, @NonNull List<String> perms) {
        // Only permanent denial leads to the system settings dialog; an ordinary denial changes
        // nothing.
        if (EasyPermissions.somePermissionPermanentlyDenied(SettingsActivity.this, perms)) {
            new AppSettingsDialog.Builder(SettingsActivity.this).build().show();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Hands the result to EasyPermissions, which calls onPermissionsGranted or
        // onPermissionsDenied on this activity.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    /**
     * This fragment shows general preferences only. It is used when the
     * activity is showing a two-pane settings UI.
     */
    public static class SystemPreferences extends VippiePrefenceFragment {

        /**
         * The contact-sync checkbox, looked up once in onCreate and used by both of its listeners.
         */
        private CheckBoxPreference contactsSyncEnable;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.screen_system_settings);
            contactsSyncEnable = (CheckBoxPreference) findPreference("settings_contacts_sync_enable");

            // Without READ_CONTACTS the stored sync setting is forced off; with it, the setting is
            // kept.
            if (ContextCompat.checkSelfPermission(getActivity(),
                    Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED) {
            } else {
                VippieApplication.getSettings().setContactSyncEnable(false);
            }
            // The box starts unchecked and only takes the stored value below when both contact
            // permissions are held.
            contactsSyncEnable.setChecked(false);
            contactsSyncEnable.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    CheckBoxPreference checkBox = (CheckBoxPreference) preference;
                    // newValue is the state the box takes; isChecked() is still the old one here.
                    if ((Boolean) newValue) {
                        // Enabling saves the setting, resets the sync-finished marker and restarts
                        // the app from its launcher activity; turning the box off only saves the
                        // new state.
                        VippieApplication.getSettings().setContactSyncEnable((Boolean) newValue);

                        AccountManager am = AccountManager.get(getActivity());
                        Account account = Authenticator.getAccount(getActivity());
                        am.setUserData(account, "com.rinboo.sip.CONTACTS_FINISHED_SYNC", "");
                        Intent launchIntent = getActivity().getPackageManager().getLaunchIntentForPackage(getActivity().getPackageName());
                        launchIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(launchIntent);

                        getActivity().finish();
                    }
                    return true;
                }
            });
            final String[] finalPerms =
                    {Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS};
            // Both READ_CONTACTS and WRITE_CONTACTS are needed; otherwise clicks request them
            // instead of changing the setting.
            if (EasyPermissions.hasPermissions(getActivity(), finalPerms)) {
                contactsSyncEnable.setChecked(VippieApplication.getSettings().isContactSyncEnable());
                contactsSyncEnable.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        // Saves whatever isChecked() reports and, when that is true, repeats the
                        // reset-and-restart steps of the change listener.
                        VippieApplication.getSettings().setContactSyncEnable(contactsSyncEnable.isChecked());
                        if (contactsSyncEnable.isChecked()) {
                            AccountManager am = AccountManager.get(getActivity());
                            Account account = Authenticator.getAccount(getActivity());
                            am.setUserData(account, "com.rinboo.sip.CONTACTS_FINISHED_SYNC", "");
                            Intent launchIntent = getActivity().getPackageManager().getLaunchIntentForPackage(getActivity().getPackageName());
                            launchIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            startActivity(launchIntent);

                            getActivity().finish();
                        }

                        return true;
                    }

                });
            } else {
                contactsSyncEnable.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        // Requests both permissions under code 13; the activity's
                        // onPermissionsGranted restarts the app when they are granted.
                        EasyPermissions.requestPermissions(getActivity(), "We require Contact Permission.",
                                13, finalPerms);
                        ((CheckBoxPreference) preference).setChecked(false);
                        // The box is unchecked again and false is returned, so the click is not
                        // reported as handled.
                        return false;
                    }
                });
            }
        }

    }

    /**
     * Keeps the contact-upload checkbox in the account's AccountManager user data and asks for a
     * sync whenever it is clicked.
     */
    public static class ContactsSynchronizationPreferences extends VippiePrefenceFragment {

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.contact_sync_preferences);
            final CheckBoxPreference checkBoxContactsSyncEnable =
                    (CheckBoxPreference) findPreference("settings_key_contact_sync_upload_enable");

            final AccountManager am = AccountManager.get(getActivity());
            final Account account = Authenticator.getAccount(getActivity());
            // With no account the checkbox keeps its default from the XML.
            if (account != null) {
                String userData = am.getUserData(account,
                        "contacts_sync_upload_contact_enable");
                // Missing or empty user data reads as false; otherwise Boolean.valueOf ignores
                // case, so "TRUE" gives true and "yes" gives false.
                checkBoxContactsSyncEnable.setChecked(
                        Boolean.valueOf(TextUtils.isEmpty(userData) ? false : Boolean.valueOf(userData)));
            }
            checkBoxContactsSyncEnable.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    // Saves the box's state as "true" or "false", the form read back above.
                    am.setUserData(account,
                            "contacts_sync_upload_contact_enable",
                            String.valueOf(checkBoxContactsSyncEnable.isChecked()));

                    // Manual and expedited extras ask the sync framework to run the contacts sync
                    // now rather than on its own schedule.
                    Bundle settingsBundle = new Bundle();
                    settingsBundle.putBoolean(
                            ContentResolver.SYNC_EXTRAS_MANUAL, true);
                    settingsBundle.putBoolean(
                            ContentResolver.SYNC_EXTRAS_EXPEDITED, true);
                    ContentResolver.requestSync(account,
                            ContactsContract.AUTHORITY, settingsBundle);

                    return true;
                }
            });
        }
    }

    /**
     * Loads voicemail settings from the server when created and sends them back after each local
     * change, one background task at a time through mVoicemailAsyncTask.
     */
    public static class VoiceMailPreferences extends VippiePrefenceFragment {

        /**
         * Passed to each send task; both listeners set it to false before sending, so a send they
         * start leaves the activity open.
         */
        private boolean isFinishAfterSnedVoicemailSetting = true;
        /**
         * Set by any local change; sendVoicemailSetting sends only while it is true, and a
         * finished send clears it.
         */
        private boolean isChangeVoicemailSetting = false;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.voicemail_preferences);
            setHasOptionsMenu(true);
            CheckBoxPreference voicemailEnabled = (CheckBoxPreference) findPreference("settings_key_voicemail_enable");

            voicemailEnabled.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    // Marks a change and sends the whole settings set, built from the checkbox
                    // state and the email summary.
                    changeVoicemailSettings();
                    isFinishAfterSnedVoicemailSetting = false;
                    sendVoicemailSetting();
                    return true;
                }
            });

            final Preference voicemailEmail = findPreference("settings_key_voicemail_email");
            voicemailEmail.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    // The summary is set before sending because getVoicemailSettingsLocal reads
                    // the email from the summary, not from the saved value.
                    preference.setSummary((String) newValue);
                    changeVoicemailSettings();
                    isFinishAfterSnedVoicemailSetting = false;
                    sendVoicemailSetting();
                    return true;
                }
            });
            // Started during onCreate, so the retrieve task takes the single task slot first; a
            // send requested while it runs is skipped.
            startRetrieveVoicemailSettingsAsyncTask();

            String summary;
            // An empty summary is replaced by the "set email" prompt, which
            // getVoicemailSettingsLocal later treats as no email.
            summary = findPreference("settings_key_voicemail_email").getSummary().toString();
            EditTextPreference etText = (EditTextPreference) findPreference("settings_key_voicemail_email");

            if (etText != null) {
                etText.setSummary(TextUtils.isEmpty(summary) ? getString(R.string.settings_key_voicemail_set_email) : summary);
            }

        }

        private void changeVoicemailSettings() {
            isChangeVoicemailSetting = true;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public boolean onOptionsItemSelected(MenuItem item) {
            int id = item.getItemId();
            // Up opens SettingsActivity again rather than finishing.
            if (id == android.R.id.home) {
                startActivity(new Intent(getActivity(), SettingsActivity.class));
                return true;
            }
            return super.onOptionsItemSelected(item);
        }

        /**
         * The one running voicemail task; null means none. Both start methods do nothing while it
         * is set, and handleTaskFinished clears it.
         */
        public VoicemailAsyncTask mVoicemailAsyncTask;

        private void startRetrieveVoicemailSettingsAsyncTask() {
            if (mVoicemailAsyncTask == null) {
                mVoicemailAsyncTask = new RetrieveVoicemailSettingsAsyncTask(getActivity(),
                        getText(R.string.please_wait).toString(), "");
                mVoicemailAsyncTask.execute();
            }
        }

        /**
         * Fetches the server settings off the main thread and applies them to the checkbox and
         * email summary when done.
         */
        class RetrieveVoicemailSettingsAsyncTask extends VoicemailAsyncTask {

            private Voicemail.Settings mSettings;

            public RetrieveVoicemailSettingsAsyncTask(Activity activity, String title,
                                                      String description) {
                super(activity, title, description);
            }

            protected Void doInBackground(Void... params) {
                // A null result marks a failed fetch and leads to the error toast in
                // onPostExecute.
                mSettings = Voicemail.retrieveVoicemailSettings();
                return null;
            }

            @Override
            protected void onPostExecute() {
                Voicemail.Settings settings = mSettings;
                Log.d("MainVoicemailActivity retrieved settings : " + settings);
                if (settings == null) {
                    Toast.makeText(mActivity, R.string.voicemail_error_retrieving_settings,
                            Toast.LENGTH_LONG).show();
                } else {
                    setVoicemailSettings(mSettings);
                }
            }

            @Override
            protected boolean isTaskCancellable() {
                return true;
            }
        }

        /**
         * Returns true only when a change is pending and a send was asked for, even if the slot
         * was busy and no task started.
         */
        private boolean sendVoicemailSetting() {
            if (isChangeVoicemailSetting) {
                startSendVoicemailSettingsAsyncTask(getVoicemailSettingsLocal());
                return true;
            }
            return false;
        }

        private void startSendVoicemailSettingsAsyncTask(Voicemail.Settings settings) {
            if (mVoicemailAsyncTask == null) {
                // The finish flag is copied now, so changes made after the task starts do not
                // affect it.
                mVoicemailAsyncTask = new SendVoicemailSettingsAsyncTask(getActivity(), settings,
                        getText(R.string.please_wait).toString(), "", isFinishAfterSnedVoicemailSetting);
                mVoicemailAsyncTask.execute();
            }
        }

        class SendVoicemailSettingsAsyncTask extends VoicemailAsyncTask {

            private Voicemail.Settings mSettings;
            private boolean mResult;
            /**
             * Own copy of the finish flag, taken in the constructor, separate from the fragment
             * field of the same name.
             */
            private boolean isFinishAfterSnedVoicemailSetting;

            public SendVoicemailSettingsAsyncTask(Activity activity, Voicemail.Settings settings,
                                                  String title, String description, boolean isFinishAfterSnedVoicemailSetting) {
                super(activity, title, description);
                mSettings = settings;
                this.isFinishAfterSnedVoicemailSetting = isFinishAfterSnedVoicemailSetting;
            }

            protected Void doInBackground(Void... params) {
                mResult = Voicemail.sendVoicemailSettings(mSettings);
                return null;
            }

            @Override
            protected void onPostExecute() {
                // A failed send only shows a toast; the pending-change flag is still cleared.
                if (!mResult) Toast.makeText(mActivity, R.string.voicemail_error_saving_settings, Toast.LENGTH_LONG).show();
                isChangeVoicemailSetting = false;
                if (isFinishAfterSnedVoicemailSetting) mActivity.finish();
                // Refreshes which voicemail options are enabled, based on the checkbox.
                handleVoicemailEnable();
            }

            @Override
            protected void onCancelled() {
                // finish runs before super.onCancelled, which ends with handleTaskFinished setting
                // mActivity to null.
                mActivity.finish();
                super.onCancelled();
            }

            @Override
            protected boolean isTaskCancellable() {
                return true;
            }
        }

        /**
         * Shares a progress dialog between the voicemail tasks; dismissing the dialog cancels the
         * task, and ending the task frees the fragment's task slot.
         */
        abstract class VoicemailAsyncTask extends AsyncTask<Void, Void, Void>
                implements DialogInterface.OnDismissListener {

            ProgressDialog mProgressDialog;
            protected Activity mActivity;
            private String mTitle;
            private String mDescription;

            /**
             * The dialog is shown here in the constructor, before execute is called.
             */
            public VoicemailAsyncTask(Activity activity, String title, String description) {
                mDescription = description;
                mTitle = title;
                updateHostActivity(activity);
            }

            public void updateHostActivity(Activity activity) {
                mActivity = activity;
                setProgressDialogVisible(true);
            }

            @Override
            protected void onCancelled() {
                super.onCancelled();
                setProgressDialogVisible(false);
                handleTaskFinished();
            }

            @Override
            protected final void onPostExecute(Void result) {
                super.onPostExecute(result);
                setProgressDialogVisible(false);
                // The subclass hook is skipped when the activity is finishing; handleTaskFinished
                // runs afterwards because the hook still uses mActivity.
                if (!mActivity.isFinishing()) {
                    onPostExecute();
                }
                handleTaskFinished();
            }

            protected abstract boolean isTaskCancellable();

            protected abstract void onPostExecute();

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                // showProgressBar does nothing when the constructor already created the dialog, so
                // this call does not open a second one.
                if (mDescription != null) {
                    setProgressDialogVisible(true);
                }
            }

            private void setProgressDialogVisible(boolean visible) {
                // No dialog is shown or hidden for a finishing activity.
                if (mActivity.isFinishing())
                    return;

                if (visible) {
                    showProgressBar();
                } else {
                    hideProgressBar();
                }
            }

            private void showProgressBar() {
                if (mProgressDialog == null) {
                    mProgressDialog = ProgressDialog.show(mActivity, mTitle, mDescription);

                    // Whether the user can cancel the dialog comes from the subclass; a cancel
                    // dismisses it, which cancels the task through onDismiss.
                    mProgressDialog.setCancelable(isTaskCancellable());
                    mProgressDialog.setOnDismissListener(this);
                }
            }

            private void hideProgressBar() {
                if (mProgressDialog != null) {
                    if (mProgressDialog.isShowing()) {
                        dimmissProgressBar();
                    }

                    // The reference is dropped even when the dialog was not showing, so the next
                    // show builds a new one.
                    mProgressDialog = null;
                }
            }

            private void dimmissProgressBar() {
                try {
                    // dismiss throws IllegalArgumentException when the dialog's window is no
                    // longer attached; that is only logged.
                    mProgressDialog.dismiss();
                } catch (IllegalArgumentException iae) {
                    Log.e("VoicemailAsyncTask ", iae);
                }
            }

            @Override
            public final void onDismiss(DialogInterface dialog) {
                // Cancels with interruption; after onPostExecute has hidden the dialog the task is
                // already finished, so this call has no effect.
                cancel(true);
            }

            private void handleTaskFinished() {
                // Frees the fragment's task slot so a later retrieve or send can start.
                mVoicemailAsyncTask = null;
                mActivity = null;
            }
        }

        /**
         * Builds the settings to send from the screen: email from the summary, mode from the
         * checkbox.
         */
        private Voicemail.Settings getVoicemailSettingsLocal() {
            Voicemail.Settings settings = new Voicemail.Settings();

            String email = findPreference("settings_key_voicemail_email").getSummary().toString();
            // The prompt text stands for no email, so it is sent as "".
            if (email.equals(getString(R.string.settings_key_voicemail_set_email))) {
                settings.email = "";
            } else {
                settings.email = email;
            }

            CheckBoxPreference voicemailEnabled = (CheckBoxPreference) findPreference("settings_key_voicemail_enable");

            // Checked sends mode "0", unchecked sends "-1".
            settings.mode = voicemailEnabled.isChecked() ? "0" : "-1";

            if (!voicemailEnabled.isChecked()) {
                PreferenceGreetingVoicemail pf = (PreferenceGreetingVoicemail)
                        findPreference("settings_key_voicemail_record");
                // Turning voicemail off also asks the greeting preference's manager to delete the
                // recorded greeting.
                pf.greetingManager.sendDeleteFile();
            }

            return settings;
        }

        private void setVoicemailSettings(Voicemail.Settings settings) {
            CheckBoxPreference voicemailEnabled = (CheckBoxPreference) findPreference("settings_key_voicemail_enable");

            String mode = settings.mode;
            // Any mode other than "-1" counts as enabled, so "0" or "2" both check the box.
            voicemailEnabled.setChecked(!mode.equals("-1"));
            // An empty server email leaves the current summary, such as the prompt, in place.
            if (!settings.email.isEmpty())
                findPreference("settings_key_voicemail_email").setSummary(settings.email);
            handleVoicemailEnable();
        }

        private void handleVoicemailEnable() {
            CheckBoxPreference voicemailEnabled = (CheckBoxPreference) findPreference("settings_key_voicemail_enable");
            // Email and greeting recording can only be used while voicemail is enabled.
            findPreference("settings_key_voicemail_email").setEnabled(voicemailEnabled.isChecked());
            findPreference("settings_key_voicemail_record").setEnabled(voicemailEnabled.isChecked());
        }
    }

    /**
     * This fragment shows DialpadPreferences preferences only. It is used when the
     * activity is showing a two-pane settings UI.
     */
    public static class DialpadPreferences extends VippiePrefenceFragment {

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.dialpad_preferences);

            final CheckBoxPreference enableDialpadTones =
                    (CheckBoxPreference) findPreference("settings_key_dialpad_key_tones_enable");
            // The checkbox starts from the app's Settings rather than only from the preference's
            // saved value.
            enableDialpadTones.setChecked(VippieApplication.getSettings().isDialpadButtonsToneEnabled());
            enableDialpadTones.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    // Stores the checkbox's state reported at click time in the app's Settings.
                    VippieApplication.getSettings().setDialpadButtonsToneEnabled(enableDialpadTones.isChecked());
                    return true;
                }
            });

            final CheckBoxPreference enableDialpadVibration =
                    (CheckBoxPreference) findPreference("settings_key_dialpad_key_vibrations_enable");
            // Same pattern as the key tones: load from Settings, write isChecked() back on click.
            enableDialpadVibration.setChecked(VippieApplication.getSettings().isButtonsVibrationEnabled());

            enableDialpadVibration.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    VippieApplication.getSettings().setButtonsVibrationEnabled(enableDialpadVibration.isChecked());
                    return true;
                }
            });
        }
    }

    public static class ScreenVideoPreferences extends VippiePrefenceFragment {

        @SuppressWarnings("deprecation")
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.screen_video_preferences);

            // Bind the summaries of EditText/List/Dialog/Ringtone preferences
            // to their values. When their values change, their summaries are
            // updated to reflect the new value, per the Android Design
            // guidelines.
            bindPreferenceSummaryToValue(findPreference("settings_key_video_resolution"));
            bindPreferenceSummaryToValue(findPreference("settings_key_video_frame_rate"));
            final Preference bitrate = findPreference("settings_key_video_bitrate");
            bindPreferenceSummaryToValue(bitrate);

            setHasOptionsMenu(true);
            CheckBoxPreference bitrateEnabled = (CheckBoxPreference) findPreference("settings_key_video_bitrate_enabled");
            // The bitrate field starts enabled only when its checkbox is checked.
            bitrate.setEnabled(bitrateEnabled.isChecked());

            bitrateEnabled.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    // A non-Boolean value leaves the bitrate field as it is; the change is still
                    // accepted.
                    if (newValue instanceof Boolean) {
                        if ((Boolean) newValue) {
                            bitrate.setEnabled(true);
                        } else {
                            bitrate.setEnabled(false);
                        }
                    }
                    return true;
                }
            });

        }

        /**
         * {@inheritDoc}
         */
        @Override
        public boolean onOptionsItemSelected(MenuItem item) {
            int id = item.getItemId();
            if (id == android.R.id.home) {
                // Up opens SettingsActivity again, as in the other fragments.
                startActivity(new Intent(getActivity(), SettingsActivity.class));
                return true;
            }
            return super.onOptionsItemSelected(item);
        }
    }

    /**
     * This fragment shows SIP preferences only. It is used when the
     * activity is showing a two-pane settings UI.
     */
    @SuppressWarnings("deprecation")
    public static class SipPreferences extends VippiePrefenceFragment {

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.sip_preferences);
            setHasOptionsMenu(true);
            // Bind the summaries of EditText/List/Dialog/Ringtone preferences
            // to their values. When their values change, their summaries are
            // updated to reflect the new value, per the Android Design
            // guidelines.
            bindPreferenceSummaryToValueBoolean(findPreference("settings_key_save_calllogs_to_file"));
            // Each of these keys is read as a string and its summary follows the stored value;
            // ListPreferences show their entry text.
            bindPreferenceSummaryToValue(findPreference("settings_key_user_name"));
            bindPreferenceSummaryToValue(findPreference("settings_key_password"));
            bindPreferenceSummaryToValue(findPreference("settings_key_display_name"));
            bindPreferenceSummaryToValue(findPreference("settings_key_sip_server"));
            bindPreferenceSummaryToValue(findPreference("settings_key_sip_port"));
            bindPreferenceSummaryToValue(findPreference("settings_key_auth_user_name"));
            bindPreferenceSummaryToValue(findPreference("settings_key_outbound_proxy"));
            bindPreferenceSummaryToValue(findPreference("settings_key_transport"));
            bindPreferenceSummaryToValue(findPreference("settings_key_dtmf_mode"));
            bindPreferenceSummaryToValue(findPreference("settings_key_message_type"));
            bindPreferenceSummaryToValue(findPreference("settings_key_stun_server"));
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public boolean onOptionsItemSelected(MenuItem item) {
            int id = item.getItemId();
            if (id == android.R.id.home) {
                startActivity(new Intent(getActivity(), SettingsActivity.class));
                return true;
            }
            return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Registration success needs no action here; only unregistration and failure, which the logout
     * dialog leads to, are handled.
     */
    @Override
    public void onRegistered() {
    }

    /**
     * Set when a SystemPreferences fragment attaches to this activity.
     */
    private SystemPreferences systemPreferences;

    @Override
    public void onAttachFragment(Fragment fragment) {
        // Only SystemPreferences fragments are recorded; every fragment is then passed to the
        // framework.
        if (fragment instanceof SystemPreferences) {
            android.util.Log.e("TESTY", "FRAGMENT TO SYSTEM FARGMENT");
            systemPreferences = (SystemPreferences) fragment;
        }
        super.onAttachFragment(fragment);
    }
}
