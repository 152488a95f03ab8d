/*
 * Runs the app's main screen: a four-page pager (contacts, messages, calls log, dialpad) under a
 * tab strip, plus a side drawer that holds a more-menu fragment. On first creation it asks the
 * server for version limits on a worker thread and hands any update prompt to a main-thread
 * Handler; in every other path it calls the application's register(). Start intents built by
 * newInstance pick the opening tab and the calls-log filter, and onNewIntent re-applies the tab.
 * onCreate must build the pager adapter before the drawer, and the drawer before onPostCreate,
 * because later callbacks use the toggle and the menu fragment without null checks.
 */
package unique.packagename.tabs;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.Toolbar;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.astuetzC.PagerSlidingTabStrip;
import com.jalvatra.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

import pub.devrel.easypermissions.AppSettingsDialog;
import pub.devrel.easypermissions.EasyPermissions;

import unique.packagename.IVippieFragment;
import unique.packagename.R;
import unique.packagename.VippieActionBarActivity;
import unique.packagename.VippieApplication;
import unique.packagename.callslog.CallsLogCursorFragment;
import unique.packagename.contacts.auth.Authenticator;
import unique.packagename.contacts.model.ContactsFilter;
import unique.packagename.contacts.view.ContactsListFragment;
import unique.packagename.dialer.DialerFragment;
import unique.packagename.dialog.PhotoChangeDialogFragment;
import unique.packagename.features.profile.MyProfileActivity;
import unique.packagename.features.tellfriend.ReferUtil;
import unique.packagename.http.FastPostHttp;
import unique.packagename.messages.MsgThreadsFragment;
import unique.packagename.messages.share.ShareMessagesActivity;
import unique.packagename.settings.SettingsEditor;
import unique.packagename.ui.TypefaceSpan;
import unique.packagename.util.NativeActionInterceptHelper;
import unique.packagename.util.ShareActionHelper;

/**
 * Also receives permission results through EasyPermissions and avatar-change notices from the
 * photo dialog, and passes the latter to the drawer menu.
 */
public class TabsFragmentActivity extends VippieActionBarActivity implements EasyPermissions.PermissionCallbacks, PhotoChangeDialogFragment.OnMyProfilePhotoChanged {

    private static final String WS_HELLO_LINK = "/hello.ashx";

    /**
     * Message "what" codes for mHandler; in both cases msg.obj carries the release-notes string
     * from the hello response.
     */
    private static final int MSG_HELLO_OBLIGATORY = 0;
    private static final int MSG_HELLO_OPTIONAL = 1;

    /**
     * Set by the pager adapter's initPages during onCreate; the page-change listener reads it when
     * the contacts page (position 0) is selected.
     */
    private ContactsListFragment mContactsListFragment;
    /**
     * Created in setupDrawer; onBackPressed and the drawer callbacks read it, so they depend on
     * setupDrawer having run.
     */
    private MoreMenuFragment mMoreMenuFragment;

    public static Intent newInstance(Context context) {
        return newInstance(context, Tabs.TAB_DIALPAD, 0);
    }

    public static Intent newInstance(Context context, Tabs onStartOpenTab) {
        return newInstance(context, onStartOpenTab, 0);
    }

    /**
     * The filter type reaches the calls-log page only when onCreate builds the adapter;
     * onNewIntent reads only the tab extra, so a new filter has no effect on an existing activity.
     */
    public static Intent newInstance(Context context, Tabs onStartOpenTab, int callsLogFilterType) {
        Intent intent = new Intent(context, TabsFragmentActivity.class);
        intent.putExtra(START_TAB_EXTRA, onStartOpenTab.getValue());
        intent.putExtra(START_FILTER_EXTRA, callsLogFilterType);

        return intent;
    }

    /**
     * Each value is the pager position of its page, and the adapter's page, title and icon lists
     * are built in the same order, so positions 0..3 must stay in step with it.
     */
    public enum Tabs {
        TAB_CONTACTS(0),
        TAB_MESSAGES(1),
        TAB_CALLSLOG(2),
        TAB_DIALPAD(3),
        ;

        private int value;

        private Tabs(int value) {
            this.value = value;
        }

        public final int getValue() {
            return value;
        }
    }

    private static final String START_TAB_EXTRA = "start_tab_extra";
    private static final String START_FILTER_EXTRA = "start_filter_extra";
    private ActionBar mActionBar;
    private ActionBarDrawerToggle mDrawerToggle;
    private DialerTabsPagerAdapter mPagerAdapter;
    private PagerSlidingTabStrip mPagerSlidingTabStrip;
    private ViewPager mViewPager;
    private DrawerLayout mDrawerLayout;
    private View mMenuFrame;


    /**
     * Built during activity construction on the main thread, so it handles messages on the main
     * looper; the hello worker thread posts here so that dialogs are shown on the UI thread.
     */
    private Handler mHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            switch (msg.what) {
                case MSG_HELLO_OBLIGATORY:
                    String messageObligatory = (String) msg.obj;

                    showObligatoryHelloAlert(messageObligatory);

                    break;
                case MSG_HELLO_OPTIONAL:
                    String messageOptional = (String) msg.obj;

                    showOptionalUpdateHelloAlert(messageOptional);

                    break;
            }
        }

    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Log.d("TabsActivity.OnCreate");

        // Sets the "EnableToSync" flag to true on every creation of this activity, before any
        // other setup.
        getSharedPreferences("PastSynchronizationPreference", MODE_PRIVATE)
                .edit().putBoolean("EnableToSync", true).apply();

        // The first creation in a process runs the server version check, which registers by itself
        // unless an update is obligatory; later creations register directly, except when the SIP
        // manager reports a start from a push notification.
        if (!VippieApplication.wasHelloChecked()) {
            handleHelloCheck();
        } else {
            if (!VippieApplication.getSipManager().isStartedFromPushNotification()) {
                Log.d("DialerTabsFragmentActivity.onCreate register is triggered");
                VippieApplication.register();
            }
        }

        handleSharePicker(getIntent());

        //Intercept intent with Actions to start call
        handleActivityStartIntent(getIntent());

        handleFeedbackRequest();

        Log.d("DialerTabsFragmentActivity: OnCreate end");

        // Everything after this line needs the inflated views, so the intent handling above runs
        // before any view exists.
        setContentView(R.layout.drawer_layout);
        setupToolbar();

        mViewPager = (ViewPager) findViewById(R.id.viewpager);
        mPagerSlidingTabStrip = (PagerSlidingTabStrip) findViewById(R.id.tabs);
        mPagerSlidingTabStrip.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                if(position == 0) {
                    // Passes true only when both READ_CONTACTS and WRITE_CONTACTS are granted, and
                    // false when either one is missing.
                    if(ContextCompat.checkSelfPermission(getContext(), Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(getContext(), Manifest.permission.WRITE_CONTACTS) == PackageManager.PERMISSION_GRANTED) {
                        mContactsListFragment.disablePermissionRequiredDialog(true);
                    } else {
                        mContactsListFragment.disablePermissionRequiredDialog(false);
                    }
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
        // The calls-log filter defaults to 0 when the extra is absent, which matches what the
        // short newInstance overloads put in.
        mPagerAdapter = new DialerTabsPagerAdapter(getSupportFragmentManager(), getIntent().getIntExtra(START_FILTER_EXTRA, 0));

        // With four pages, a limit of 3 keeps every page alive from any position, so pages are not
        // destroyed while the user swipes.
        mViewPager.setOffscreenPageLimit(3);
        mViewPager.setAdapter(mPagerAdapter);

        // Must come after setAdapter, otherwise setCurrentItem has no pages to move to.
        handleStartTab(getIntent());

        setupTabs();
        setupDrawer();

        ReferUtil.checkRefering(this);
    }

    private void setupToolbar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        setupActionBar();
    }

    private void handleSharePicker(Intent intent) {
        if (ShareActionHelper.isActionShareForIntent(intent)) {
            showContactPickerForShare(intent);
        }
    }

    private void showContactPickerForShare(Intent intent) {
        Intent startSharePickerIntent = new Intent(this, ShareMessagesActivity.class);
        ShareActionHelper.extractDataFromStartIntent(intent, startSharePickerIntent);
        startActivity(startSharePickerIntent);
    }

    /**
     * Only marks the feedback request as shown in settings; once the flag is true, later launches
     * skip the check entirely.
     */
    private void handleFeedbackRequest() {

        /*
         * Feedback request is marked as shown once the app was started
         * at least 2 times and 2 days elapsed since its first start.
         */

        //get settings editor
        SettingsEditor settings = VippieApplication.getSettings().getEditor();

        //check if feedback request was not shown already
        if (!settings.get("feedback_request_shown").getValueBoolean()) {

            //get number of app launches
            int launches = settings.get("launch_counter").getValueInt();

            //get when user launched app first
            long firstLaunch = Long.parseLong(settings.get("key_first_launch_date").getValue());
            //get when app will request feedback
            long feedbackRequst = firstLaunch + 1000 * 60 * 60 * 48;    // 48 hours

            Log.d(String.format("App launched: %s times, you need %d millis for feedback request", launches, feedbackRequst
                    - System.currentTimeMillis()));

            // Both conditions are required: two launches on the first day do not qualify, and
            // neither does one launch after three days.
            if (launches >= 2 && System.currentTimeMillis() >= feedbackRequst) {
                settings.get("feedback_request_shown").setValue(true);
                settings.commit();
            }


        }

    }

    @Override
    public void onNewIntent(Intent intent) {
        Log.d("TabsActivity.onNewIntent");
        super.onNewIntent(intent);
        handleActivityStartIntent(intent);
        handleSharePicker(intent);
        handleStartTab(intent);

        Log.d("TabsActivity.onNewIntent end");
    }

    private void handleStartTab(Intent intent) {
        // Falls back to the dialpad page (position 3) when the intent has no tab extra.
        int tabPosition = intent.getIntExtra(START_TAB_EXTRA, Tabs.TAB_DIALPAD.getValue());

        mViewPager.setCurrentItem(tabPosition);
    }

    private void handleActivityStartIntent(Intent intent) {
        if (intent == null) return;

        // Skipped for a null intent; otherwise the helper decides whether the intent carries a
        // call action to act on.
        new NativeActionInterceptHelper(this).handleCallInterceptFromIntentIfProvided(intent);
    }

    @Override
    public void onPause() {

        super.onPause();
    }

    @Override
    public void onDestroy() {
        Log.d("TabsActivity.onDestroy");
        // Disables the drawer indicator and clears the static email held by MyProfileActivity
        // before the activity is torn down.
        mDrawerToggle.setDrawerIndicatorEnabled(false);
        MyProfileActivity.email = "";
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        Log.i("DialerTabsFragmentActivity: back pressed");
        // While the drawer menu is showing, back closes the drawer instead of leaving the
        // activity.
        if (!mMoreMenuFragment.isHiddenn()) {
            setDrawerState(false);
        } else
            super.onBackPressed();
    }

    @Override
    public void onResume() {
        super.onResume();
        Account account = Authenticator.getAccount(this);
        AccountManager am = AccountManager.get(this);

        // TextUtils.isEmpty counts both a missing value (null) and an empty string as empty for
        // this account key.
        if (TextUtils.isEmpty(am.getUserData(account, "com.rinboo.sip.CONTACTS_FINISHED_SYNC"))) {
            String[] perms = {Manifest.permission.READ_CONTACTS,Manifest.permission.WRITE_CONTACTS};
            // When both contacts permissions are already granted, the key is written and the app
            // is relaunched from its launch intent with CLEAR_TOP, and this instance finishes.
            if (EasyPermissions.hasPermissions(getContext(),perms)) {
                am.setUserData(Authenticator.getAccount(this), "com.rinboo.sip.CONTACTS_FINISHED_SYNC", "");
                Intent intent = getPackageManager().getLaunchIntentForPackage( getPackageName() );
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                finish();
            }
        }
    }

    private void handleHelloCheck() {
        // Compares the app version with the minimal ("mv") and current ("cv") versions returned by the server
        Runnable rn = new Runnable() {

            @Override
            public void run() {

                String alert = doHello();
                String deviceVer = VippieApplication.getAppVersion();

                Log.d("DialerTabsFragmentActivity: response from Hello: " + alert + " version is: " + deviceVer);

                if (alert != null) {
                    // Responses of three characters or fewer are not parsed: the app registers,
                    // but hello is not marked checked, so the next onCreate in this process asks
                    // again.
                    if (alert.length() > 3) {
                        try {
                            JSONObject response = new JSONObject(alert);

                            String mv_ver = response.getString("mv");
                            String cv_ver = response.getString("cv");
                            String release_notes = response.getString("rn");

                            // A split limit of 0 drops trailing empty strings, so "2.4." gives
                            // {"2","4"}.
                            String dv[] = deviceVer.split("\\.", 0);
                            String mv[] = mv_ver.split("\\.", 0);
                            String cv[] = cv_ver.split("\\.", 0);

                            // Marked checked before comparing, so an obligatory-update result also
                            // stops later onCreate calls from repeating the check.
                            VippieApplication.setHelloCheck(true);

                            // Example: device 2.3.1 with mv 2.4 is lower, so the obligatory dialog
                            // is sent and register() is not called; device 2.4.0 with mv 2.4 and
                            // cv 2.5 registers and then gets the optional dialog.
                            if (isMyVersionLower(dv, mv)) {
                                // Parse or comparison errors fall to the catch below, which marks
                                // hello as checked and registers. On a clean parse, only a version
                                // below the minimal one is left unregistered.
                                mHandler.sendMessage(mHandler.obtainMessage(MSG_HELLO_OBLIGATORY, release_notes));
                            } else {
                                VippieApplication.register();
                                if (isMyVersionLower(dv, cv)) { // not critical
                                    mHandler.sendMessage(mHandler.obtainMessage(MSG_HELLO_OPTIONAL, release_notes));
                                }
                            }
                        } catch (Exception e) {
                            Log.e("DialerActivity problem parsing version response, conditionaly register", e);
                            VippieApplication.setHelloCheck(true);
                            VippieApplication.register();
                        }
                    } else {
                        VippieApplication.register();
                    }
                } else {
                    Log.e("DialerTabsFragmentActivity: can't do hello check repsonse is " + alert);
                    VippieApplication.register();

                }
            }
        };

        Thread hello = new Thread(rn);
        hello.start();
    }

    /**
     * Compares numerically component by component, over the length of them only. For example
     * {"1","2","5"} against {"1","3"} returns true at index 1, and "10" ranks above "9". Equal
     * across them's length returns false, so {"1","2","5"} against {"1","2"} is not lower. A part
     * missing from me counts as 0, so {"1","2"} against {"1","2","1"} is lower.
     */
    private boolean isMyVersionLower(String[] me, String[] them) {
        for (int i = 0; i < them.length; i++) {
            // Integer.valueOf throws NumberFormatException on a non-numeric part; the caller's
            // catch turns that into a register.
            int mine = i < me.length ? Integer.valueOf(me[i]) : 0;
            if (mine > Integer.valueOf(them[i]))
                return false;
            if (mine < Integer.valueOf(them[i]))
                return true;
        }
        return false;
    }

    /**
     * Returns the server's response text, or null when the request throws; the caller treats null
     * as "register without the version check".
     */
    private String doHello() {

        String response = null;

        String dv = VippieApplication.getAppVersion();

        // Sends two form fields: a fixed OS marker and the app's own version string.
        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
        nameValuePairs.add(new BasicNameValuePair("os", "and"));
        nameValuePairs.add(new BasicNameValuePair("dv", dv));

        FastPostHttp wa = new FastPostHttp();

        try {

            // The endpoint is built by the servers provider from the relative hello path.
            response = wa.request(nameValuePairs, VippieApplication.getWAServersProvider().createUri(WS_HELLO_LINK));

        } catch (Exception e) {
            Log.e("Error setting voicemail attachmend send email ", e);
            return response;
        }

        return response;
    }

    private void showOptionalUpdateHelloAlert(final String releaseNotes) {
        AlertDialog.Builder d = new AlertDialog.Builder(this);

        d.setTitle(R.string.hello_title_optional);
        // Release notes from the server are shown under the fixed message, separated by a newline.
        d.setMessage(getString(R.string.hello_message_optional) + "\n" + releaseNotes);
        d.setPositiveButton(getText(R.string.hello_update), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                updateApp();
            }
        });

        // The negative button has an empty handler; a button click dismisses the dialog, so the
        // user simply keeps the current version.
        d.setNegativeButton(getText(R.string.hello_do_not_update), new AlertDialog.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });

        d.create().show();
    }

    /**
     * Shown only in the obligatory case, where register() was never called, so the user must
     * either update or exit.
     */
    private void showObligatoryHelloAlert(final String releaseNotes) {
        AlertDialog.Builder d = new AlertDialog.Builder(this);

        d.setTitle(R.string.hello_title_obligatory);
        d.setMessage(getString(R.string.hello_message_obligatory) + "\n" + releaseNotes);
        d.setPositiveButton(getText(R.string.hello_update), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                updateApp();
            }
        });

        d.setNegativeButton(getText(R.string.hello_exit), new AlertDialog.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                exit();
            }
        });

        AlertDialog ad = d.create();

        // Both settings are needed: the first blocks the back key and the second blocks touches
        // outside the dialog, so the buttons are the only way out.
        ad.setCancelable(false);
        ad.setCanceledOnTouchOutside(false);

        ad.show();
    }

    private void updateApp() {
        // Opens this package's store page through the market URI scheme, using the running package
        // name.
        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri
                .parse("market://details?id=" + getPackageName()));
        startActivity(browserIntent);
    }

    protected void exit() {
        // Asks the application to shut down, then finishes this activity.
        VippieApplication.exitApp();
        finish();
    }

    private void setupDrawer() {

        mMenuFrame = findViewById(R.id.left_drawer);

        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        // Opening and closing the drawer swaps which options menu and title the action bar shows:
        // the current page's, or the more-menu's.
        mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout, R.string.drawer_open, R.string.drawer_close) {
            @Override
            public void onDrawerClosed(View drawerView) {
                super.onDrawerClosed(drawerView);
                int position = mViewPager.getCurrentItem();
                // Looks up the fragment for the current position in the adapter's own page list
                // and casts it to IVippieFragment for its display name.
                IVippieFragment fragment = (IVippieFragment) mPagerAdapter.getItem(position);
                String title = fragment.getName(drawerView.getContext());
                ((Fragment) fragment).setHasOptionsMenu(true);
                getSupportActionBar().setTitle(title);

                // Invalidating after setHasOptionsMenu rebuilds the menu, so the page's items
                // return once the drawer is closed.
                supportInvalidateOptionsMenu();
                // Keeps the hidden flag in step with the drawer, since onBackPressed decides from
                // it.
                mMoreMenuFragment.setIsHidden(true);
            }

            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
                int position = mViewPager.getCurrentItem();
                Fragment fragment = mPagerAdapter.getItem(position);
                // Hides the current page's menu items while the drawer covers the page.
                fragment.setHasOptionsMenu(false);
                getSupportActionBar().setTitle(R.string.more_menu);

                supportInvalidateOptionsMenu();
                mMoreMenuFragment.setIsHidden(false);
            }
        };
        mDrawerToggle.setDrawerIndicatorEnabled(true);
        mDrawerLayout.setDrawerListener(mDrawerToggle);
        mMoreMenuFragment = new MoreMenuFragment();
        // Puts the menu fragment into the left drawer container, replacing whatever is there.
        getSupportFragmentManager().beginTransaction().replace(R.id.left_drawer, mMoreMenuFragment).commit();

    }

    /**
     * Opens or closes the drawer on the left_drawer frame; the frame is looked up in setupDrawer,
     * so this only works after onCreate.
     */
    public void setDrawerState(boolean visible) {
        if (visible) {
            mDrawerLayout.openDrawer(mMenuFrame);
        } else {
            mDrawerLayout.closeDrawer(mMenuFrame);
        }
    }

    private void setupTabs() {
        mActionBar = getSupportActionBar();
        // Binds the tab strip to the pager after its adapter is set, so the strip can read titles,
        // icons and the page count.
        mPagerSlidingTabStrip.setViewPager(mViewPager);
    }

    private void setupActionBarStyle() {
        SpannableString s = new SpannableString(getString(R.string.app_name));
        s.setSpan(new TypefaceSpan(), 0, s.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);

        mActionBar.setTitle(s);
    }

    @Override
    public void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Syncs the toggle's indicator with the drawer's open or closed state once creation,
        // including state restore, is done.
        mDrawerToggle.syncState();
    }

    @Override
    public void onConfigurationChanged(Configuration configuration) {
        super.onConfigurationChanged(configuration);
        mDrawerToggle.onConfigurationChanged(configuration);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Taps on the drawer indicator are consumed by the toggle; all other items go to the
        // default handling.
        if (mDrawerToggle.onOptionsItemSelected(item)) {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Always throws; the public View parameter matches the shape of a click handler set in a
     * layout.
     */
    public void forceCrash(View view) {
        throw new RuntimeException("This is a crash");
    }

    /**
     * Holds one instance of each page, built once in the constructor, and returns those same
     * instances by position for both the pager and the drawer callbacks.
     */
    class DialerTabsPagerAdapter extends FragmentPagerAdapter implements PagerSlidingTabStrip.IconAndBagesTabProvider {

        @Override
        public Fragment getItem(int position) {
            // Returns the stored page for the given position rather than a new fragment, so
            // repeated calls give the same object.
            return (Fragment) pages.get(position);
        }

        @Override
        public int getCount() {
            return tabsCount;
        }

        ArrayList<IVippieFragment> pages = new ArrayList<IVippieFragment>();
        /**
         * Each position from 0 to tabsCount - 1 indexes pages, titles and icon, so all three must
         * hold at least this many entries.
         */
        final int tabsCount = 4;

        String[] titles = {getString(R.string.contacts_title),
                getString(R.string.messages_threads_title),
                getString(R.string.calls_log_title),
                getString(R.string.more_dialpad)};


        int[] icon = {R.drawable.contacts_tab_selector, R.drawable.messages_tab_selector,
                R.drawable.callslog_tab_selector, R.drawable.login_keypad};


        /**
         * Builds the four pages right away, so mContactsListFragment is set once the adapter
         * exists.
         */
        DialerTabsPagerAdapter(FragmentManager fm, int filterType) {
            super(fm);
            initPages(filterType);
        }

        void initPages(int filterType) {

            // Kept in the activity field as well as the list, so the page-change listener can
            // reach the contacts page directly.
            mContactsListFragment = ContactsListFragment.newInstance(ContactsFilter.BUDDY);

            pages.add(mContactsListFragment);
            pages.add(MsgThreadsFragment.newInstance(false));
            // The filter type from the start intent is passed only to the calls-log page.
            pages.add(CallsLogCursorFragment.newInstance(filterType));
            pages.add(new DialerFragment());

        }

        @Override
        public CharSequence getPageTitle(int position) {
            return titles[position];
        }

        @Override
        public int getPageIconResId(int position) {
            return icon[position];
        }

        @Override
        public View getCustomTabView(ViewGroup container, int position) {
            // Each tab shows only the icon for its position, placed in the tab_title ImageView of
            // the inflated tab layout.
            View view = LayoutInflater.from(getContext()).inflate(R.layout.tab_layout, container, false);
            ((ImageView) view.findViewById(R.id.tab_title)).setImageDrawable(getResources().getDrawable(icon[position]));
            return view;

        }
    }

    @Override
    public String getName() {
        return getString(R.string.contacts_title);
    }

    public LinearLayout getTabsContainer() {
        return mPagerSlidingTabStrip.getTabsContainer();
    }

    @Override
    public void photoChanged() {
        // Runs on the UI thread whatever thread the notice arrives on, and skips the update if the
        // drawer menu does not exist yet.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mMoreMenuFragment != null) {
                    mMoreMenuFragment.setMoreMenuAvatar();
                }
            }
        });
    }

    /**
     * GONE removes the strip from the layout rather than just hiding it, so the space it used is
     * freed.
     */
    public void setupTabsVisible(boolean isVisible) {
        if (isVisible) {
            mPagerSlidingTabStrip.setVisibility(View.VISIBLE);
        } else {
            mPagerSlidingTabStrip.setVisibility(View.GONE);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Hands the result to EasyPermissions, which calls back onPermissionsGranted or
        // onPermissionsDenied on this activity.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    @Override
    public void onPermissionsGranted(int requestCode, @NonNull List<String> perms) {
        // Only request code 99 is handled; for it, the app is relaunched the same way as in
        // onResume when the account key is still empty.
        if(requestCode == 99) {
            Account account = Authenticator.getAccount(this);
            AccountManager am = AccountManager.get(this);
            if (TextUtils.isEmpty(am.getUserData(account, "com.rinboo.sip.CONTACTS_FINISHED_SYNC"))) {
                am.setUserData(Authenticator.getAccount(this), "com.rinboo.sip.CONTACTS_FINISHED_SYNC", "");
                Intent intent = getPackageManager().getLaunchIntentForPackage( getPackageName() );
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                finish();
            }
        }
    }

    @Override
    public void onPermissionsDenied(int requestCode, @NonNull List<String> perms) {
        // The settings dialog is shown only when at least one permission was denied with "don't
        // ask again"; for other denials nothing happens.
        if (EasyPermissions.somePermissionPermanentlyDenied(this, perms)) {
            new AppSettingsDialog.Builder(this).build().show();
        }
    }

    /**
     * Accepts a View so it can serve as a click handler that deliberately does nothing.
     */
    public void nop(View v) {
        // do nothing
    }

}
