/*
 * Shared base for registration screens. It inflates a layout chosen by the subclass, links the
 * terms and privacy texts to a web popup, fills a country spinner and keeps the selected index in
 * mCurrentPosition. It finishes registration by saving the account to settings and the user
 * profile, then moving on to contact synchronization. onCreateView finds the views and attaches
 * the adapter. onViewCreated then picks a starting country from the SIM and only afterwards
 * installs the selection listener. Country prefix and ISO are parsed from the adapter's label
 * text, which holds a "(+code)" part and a "[ISO]" part.
 */
package unique.packagename.registration;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.jalvatra.util.Log;

import unique.packagename.R;
import unique.packagename.VippieApplication;
import unique.packagename.VippieFragment;
import unique.packagename.contacts.auth.Authenticator;
import unique.packagename.features.profile.UserProfileProvider;
import unique.packagename.features.recharge.TopUpPopUp;
import unique.packagename.features.tellfriend.TellFriendUtils;
import unique.packagename.registration.contactsSynchronization.SynchronizationOptionsActivity;
import unique.packagename.registration.signup.data.RegistrationNumber;
import unique.packagename.settings.SettingsEditor;
import unique.packagename.util.FragmentHandler;
import unique.packagename.util.StringUtils;

public abstract  class BaseRegistrationFragment extends VippieFragment
{

    public Activity mActivity;
    /**
     * Index of the chosen country in mCountriesAdapter, read by both the prefix and ISO getters. 0
     * is the fallback when no country matches, and setupCountriesSpiner also treats it as "nothing
     * chosen yet".
     */
    protected int mCurrentPosition = 0;

    protected  CountryAdapter mCountriesAdapter;

    private static final boolean EXIT_WITH_DIALOG = false;
    public static final long VIPPIE_LOGO_HIDE_DELAY = 500;

    protected TextView mTerms;
    protected TextView mPrivacy;

    public LinearLayout mTermsSection;
    public LinearLayout mCountriesSpinnerFrame;
    public Spinner mCountriesSpinner;
    public ProgressDialog mProgress;

    protected String mDeviceId;

    public FragmentHandler mHandler = new FragmentHandler(this);


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Order matters: the views must be found before listeners are attached, and mActivity must
        // be set before initCountriesSpiner builds its adapter from it.
        View view = setLayout(inflater, container);

        mActivity = getActivity();
        mDeviceId = DeviceId.generateVippieRegistrationLikeUdidNew(mActivity);

        setupBasicRegUi(view);
        setupTermsListener();
        setupPrivacyListener();
        initCountriesSpiner();

        return view;
    }

    protected View setLayout( LayoutInflater inflater, ViewGroup container)
    {
        return inflater.inflate(getLayoutID(), container, false);
    }

    protected abstract int getLayoutID();

    @Override
    public void onPause() {
        super.onPause();
        // Dismisses any open progress dialog once the fragment leaves the foreground.
        cancelProgressDialog();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
        // The first selection is made before the item listener is installed, so setCountryFromIso
        // calls onCountryPicked itself for that pick.
        setupCountriesSpiner();
        setupCountryChooseListener();
    }

    private void setupBasicRegUi(View view)
    {
        mTerms = (TextView) view.findViewById(R.id.registration_terms);
        mPrivacy = (TextView) view.findViewById(R.id.registration_privacy);
        mTermsSection = (LinearLayout) view.findViewById(R.id.terms);
        mCountriesSpinner = (Spinner) view.findViewById(R.id.registration_country_spiner);
        mCountriesSpinnerFrame = (LinearLayout) view.findViewById(R.id.registration_country_spiner_frame);
    }

    protected void openLegalWebView()
    {
        String eulaURl = getString(R.string.dialer_eula);
        // Both legal links open the same popup activity, passing a URL string resource as the
        // "extra_url" extra.
        startActivity(new Intent(mActivity, TopUpPopUp.class).putExtra("extra_url", eulaURl));
    }

    protected void openPrivacyPolicyWebView()
    {
        String privacyPolicyURl = getString(R.string.dialer_privacy);
        startActivity(new Intent(mActivity, TopUpPopUp.class).putExtra("extra_url", privacyPolicyURl));
    }

    /**
     * This may be overridden by subclasses.
     */
    protected void setupTermsListener()
    {
        mTerms.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                openLegalWebView();
            }
        });
    }

    /**
     * This may be overridden by subclasses.
     */
    protected void setupPrivacyListener()
    {
        mPrivacy.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                openPrivacyPolicyWebView();
            }
        });
    }

    public void showExistingAccountDialog(final String username, final String pin, final String displayName, final RegistrationNumber regNumber)
    {
        showRegFinish(username, pin, displayName, provideExistingAccountText(), regNumber);
    }

    protected String provideExistingAccountText()
    {
        return getText(R.string.registration_existing_account).toString();
    }

    public void showAccountActivated(final String username, final String pin, final String displayName, final RegistrationNumber regNumber)
    {
        showRegFinish(username, pin, displayName, provideActivatedAccountText(), regNumber);
    }

    private void showRegFinish(final String username, final String pin, final String displayName, final String info,
                               final RegistrationNumber regNumber)
    {
        // Finishing goes through the toast path: the info text is shown briefly and the user moves
        // on at once, with no confirmation step.
        showRegFinishToast(username, pin, displayName, info, regNumber);
    }
    
    private void showRegFinishDialog(final String username, final String pin, final String displayName, final String info,
                                     final RegistrationNumber regNumber)
    {
        RegistrationDialogProvider.getAccountActivatedDialog(mActivity, info,
                        new RegistrationDialogProvider.DialogListener()
                {
                    @Override
                    public void onPositive(DialogInterface popup, Object... params)
                    {
                        popup.dismiss();
                        onExistingAccount(username, pin, displayName, regNumber);
                    }

                    @Override
                    public void onNegative(DialogInterface popup)
                    {
                    }
                }).show().getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    private void showRegFinishToast(final String username, final String pin, final String displayName, final String info,
                                    final RegistrationNumber regNumber)
    {
        Toast.makeText(mActivity, info, Toast.LENGTH_LONG).show();
        onExistingAccount(username, pin, displayName, regNumber);
    }

    protected String provideActivatedAccountText()
    {
        return getText(R.string.registration_activated_account).toString();
    }

    private void onExistingAccount(String username, String pin, String displayName, RegistrationNumber regNumber)
    {
        setUserDataAndGo(username, pin, displayName, regNumber); //save username and go with app
    }

    /**
     * Saves the account and leaves registration. Credentials, country data and display name go to
     * settings in one commit, and the login also goes to the user profile. The app account is
     * registered with the pin passed as both of its last arguments. SynchronizationOptionsActivity
     * starts before the task's activities are finished. regNumber is dereferenced unconditionally.
     */
    protected void setUserDataAndGo(String pretty_username, String pin, String displayName, RegistrationNumber regNumber)
    {
        Log.d("BaseRegistrationFragment: saving userData to prefs");
        // An empty display name falls back to the prepared number. If that is empty too, the check
        // below stores the username instead.
        if (StringUtils.isNullOrEmpty(displayName))
            displayName = regNumber.preparedNumber;

        SettingsEditor editor = VippieApplication.getSettings().getEditor();

        editor.get("settings_key_user_name").setValue(pretty_username);
        editor.get("settings_key_password").setValue(pin);
        editor.get("settings_key_country_code").setValue(regNumber.countryCode);
        editor.get("settings_key_country_iso").setValue(regNumber.countryIso);
        editor.get("settings_key_registration_username").setValue(regNumber.preparedNumber);
        if (TextUtils.isEmpty(displayName)) {
            editor.get("settings_key_display_name").setValue(pretty_username);
        } else {
            editor.get("settings_key_display_name").setValue(displayName);
        }
        // None of the values set above are saved until this commit.
        editor.commit();
        UserProfileProvider.getMyProfile().edit()    //login is also stored in the user profile
                .setLogin(pretty_username)
                .commit();

        Authenticator.registerAppAccount(mActivity, pretty_username, pin, pin);

        Intent regFinished = new Intent(mActivity, SynchronizationOptionsActivity.class);
        regFinished.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(regFinished);

        // Finishes this activity and those below it with the same affinity, so Back cannot return
        // to the registration screens.
        ActivityCompat.finishAffinity(mActivity);
    }

    protected void initCountriesSpiner()
    {
        mCountriesAdapter = new ChooseLocationCountryAdapter(mActivity);
        mCountriesSpinner.setAdapter(mCountriesAdapter);
    }

    protected void setupCountriesSpiner()
    {
        // Skips SIM detection once a country other than the first has been chosen. A choice at
        // index 0 looks the same as no choice, so detection runs again.
        if (mCurrentPosition > 0) // country already selected
        {
            return;
        }
        TelephonyManager telephonyManager = ((TelephonyManager) mActivity.getSystemService(Context.TELEPHONY_SERVICE)); //gets the current TelephonyManager
        // An empty SIM ISO makes findCountryPosByIso return 0, so the first entry is selected.
        String countryIso = telephonyManager.getSimCountryIso();
        Log.d("Recieved countryIso: " + countryIso);
        setCountryFromIso(countryIso, false);
   }

    /**
     * Selects the country with the given iso in the spinner and notifies onCountryPicked.
     * @param countryIso
     * @param anim
     */
    protected void setCountryFromIso(final String countryIso, boolean anim)
    {
        mCurrentPosition = findCountryPosByIso(countryIso);
        mCountriesSpinner.setSelection(mCurrentPosition, anim);
        // Called directly because this can run before setupCountryChooseListener has attached the
        // listener.
        onCountryPicked(mCurrentPosition, getChosenCountryPrefix());
    }

    protected abstract void onCountryPicked(int pos, final String countryPrefix);


    protected void setupCountryChooseListener()
    {
        mCountriesSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
        {
            @Override
            public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id)
            {
                mCurrentPosition = position;
                BaseRegistrationFragment.this.onCountryPicked(position, getChosenCountryPrefix());
            }

            @Override
            public void onNothingSelected(AdapterView<?> parentView)
            {
                // Falls back to the first entry, which the prefix and ISO getters then read.
                mCurrentPosition = 0;
            }
        });
    }

    protected PhoneNumberUtil.Country checkNumberCountry(String number)
    {
        // The selected label is passed as the default to getCountryForNumberWithDefault.
        String chosenCountry = (String)mCountriesSpinner.getSelectedItem();

        PhoneNumberUtil phoneUtils = new PhoneNumberUtil(mActivity);
        PhoneNumberUtil.Country checkedCountry = phoneUtils.getCountryForNumberWithDefault(number, chosenCountry);

        Log.d(String.format("BaseRegistrationFragment: checkNumberCountry for number: %s result: %s", number, checkedCountry));

        return checkedCountry;
    }

    public String getChosenCountryPrefix()
    {
        // Takes the text between "(+" and the next ")". For a label "Name (+12) [AB]" the result
        // is "12".
        String chosenCountry = mCountriesAdapter.getItem(mCurrentPosition).toString();
        return chosenCountry.substring(chosenCountry.indexOf("(+") + 2, chosenCountry.indexOf(")", chosenCountry.indexOf("(+") + 2));
    }

    public String getChosenCountryIso()
    {
        // Takes the text between "[" and the next "]", so "Name (+12) [AB]" yields "AB".
        String chosenCountry = mCountriesAdapter.getItem(mCurrentPosition).toString();
        return chosenCountry.substring(chosenCountry.indexOf("[") + 1, chosenCountry.indexOf("]", chosenCountry.indexOf("[") + 1));
    }

    protected int findCountryPosByIso(String iso)
    {
        // Returns 0 for an empty ISO or when no label contains it. The ISO is uppercased first, so
        // "ab" matches a label holding "[AB]".
        if(iso.equals(""))
            return 0;

        for(int i = 0; i < mCountriesAdapter.getCount()  ; i++)
            if(mCountriesAdapter.getItem(i).toString().contains("[" + iso.toUpperCase() + "]"))
                return i;

        return 0;
    }

    protected int findCountryPosByCc(String code)
    {
        // Matches the whole "(+code)" form, so code "1" finds "(+1)" but not "(+12)". An empty or
        // unmatched code gives 0.
        if(code.equals(""))
            return 0;

        for(int i = 0; i < mCountriesAdapter.getCount()  ; i++)
            if(mCountriesAdapter.getItem(i).toString().contains("(+" + code + ")"))
                return i;

        return 0;
    }

    /**
     * Reads the SIM line number and strips its country code. It returns "" when the number is
     * unavailable or the SIM reports no country. For "+1234567" with a SIM country whose label
     * holds "(+12)", the plus goes first, giving "1234567", and then the leading "12" is removed,
     * leaving "34567". If no label matches the ISO, the code is "", and the number is returned
     * with only the plus removed.
     */
    protected String getPhoneNumberWithoutCc()
    {
        TelephonyManager tMgr =(TelephonyManager)mActivity.getSystemService(Context.TELEPHONY_SERVICE);
        String phoneNumber = tMgr.getLine1Number();
        String countryIso = tMgr.getSimCountryIso();
        String countryCode = findCountryCcByIso(countryIso);

        Log.e("Obtained phone number is: " + phoneNumber);
        
        if(phoneNumber == null || "".equals(countryIso))
            return "";
        
        phoneNumber = phoneNumber.replace("+", "");

        if(phoneNumber.startsWith(countryCode))
            phoneNumber = phoneNumber.replaceFirst(countryCode, "");

        Log.d("RegistrationActivity setting number as: " + phoneNumber);
        return phoneNumber;
    }

    /**
     * Uses the same uppercased "[ISO]" match as findCountryPosByIso, but returns that entry's code
     * through extractCountryCode. An empty or unmatched ISO gives "".
     */
    protected String findCountryCcByIso(String iso)
    {
        if(iso.equals(""))
            return "";

        for(int i = 0; i < mCountriesAdapter.getCount()  ; i++)
            if(mCountriesAdapter.getItem(i).toString().contains("[" + iso.toUpperCase() + "]"))
                return extractCountryCode(mCountriesAdapter.getItem(i).toString());

        return "";
    }

    protected String extractCountryCode(String countryName)
    {
        try
        {
            // For "Name (+12) [AB]", "(+" sits at 5, so start is 7 and end is 9, giving "12". A
            // label without a ")" after the code gives "" instead of throwing.
            int start = countryName.indexOf("(+") + 2;
            int end = countryName.indexOf(")", start);
            if(start < 0 || end <= start)
                return "";
            return countryName.substring(start, end);
        }
        catch(Exception e)
        {
            Log.e("Error getting country code from iso", e);
            return "";
        }
    }

    protected void sendMailToSupport()
    {
        sendMailToSupport(mActivity);
    }

    /**
     * Builds a mailto URI addressed to the support_email string with empty subject and body, in
     * the form "mailto:<address>?subject=&body=", and hands it to TellFriendUtils.sendEmail. It is
     * static so it can run with only a Context.
     */
    public static void sendMailToSupport(Context context)
    {
        StringBuilder builder = new StringBuilder("mailto:");
        builder.append(context.getString(R.string.support_email)).append("?");
        builder.append("subject=").append(Uri.encode("")).append("&");
        builder.append("body=").append(Uri.encode(""));
        TellFriendUtils.sendEmail(context, builder.toString());
    }

    @Override
    public void onDetach()
    {
        Log.d("BaseRegistrationFragment, detaching fragment " + getActivity().getClass().getName());
        super.onDetach();
    }

    public void cancelProgressDialog()
    {
        // Only dismisses while the fragment is attached. Clearing the field afterwards makes
        // repeated calls, such as the one from onPause, do nothing.
        if (mProgress != null && isAdded())
        {
            mProgress.dismiss();
            mProgress = null;
        }
    }

    public void hideKeyboard()
    {
        try
        {
            InputMethodManager mgr = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            // A focused view is needed for its window token; without one nothing is hidden. Any
            // failure is logged and ignored.
            if(mgr != null && getActivity().getCurrentFocus() != null)
                mgr.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), 0);
        }
        catch(Exception e)
        {
            Log.e("Problem hiding keyboard, will not hide", e);
        }
    }
}
