/*
 * Drives the dialpad screen: it reads keypad input through a Dialpad listener, keeps a country
 * spinner and the typed number in step, places calls, and shows the account balance with the
 * remaining plan minutes on a button. Work that arrives from callbacks, such as balance updates
 * and number changes, becomes a message on mHandler, which changes views on the thread that built
 * the fragment. The SIP listener is registered in onViewCreated and removed in onDestroyView. The
 * balance listener is registered in onViewCreated and onResume and removed in onDestroy. Plan
 * minutes come from two chained requests: refreshActivePlans picks one active plan, then
 * getPlanInfo fetches its minutes and posts a balance refresh.
 */
package unique.packagename.dialer;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.ImageSpan;
import android.text.style.RelativeSizeSpan;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.jalvatra.settings.Settings;
import com.jalvatra.sip.SipUri;
import com.jalvatra.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unique.packagename.R;
import unique.packagename.VippieApplication;
import unique.packagename.calling.CallActivity;
import unique.packagename.contacts.add.PhoneBookActionsHandler;
import unique.packagename.dialer.widget.Dialpad;
import unique.packagename.features.balance.Balance;
import unique.packagename.features.balance.IBalanceHandler;
import unique.packagename.features.balance.Money;
import unique.packagename.features.balance.bonus.BonusItem;
import unique.packagename.features.checkrate.ICheckRateHandler;
import unique.packagename.features.plans.Plan;
import unique.packagename.features.plans.methods.GetPlansAsyncTask;
import unique.packagename.features.plans.methods.IPlansResponse;
import unique.packagename.features.plans.methods.PlansAsyncTask;
import unique.packagename.features.recharge.TopUpActivity;
import unique.packagename.features.recharge.TopUpPopUp;
import unique.packagename.features.tellfriend.TellFriendUtils;
import unique.packagename.registration.CountryAdapter;
import unique.packagename.settings.AndroidSettings;
import unique.packagename.sip.PhoneNumberVippie;
import unique.packagename.util.LogCollector;
import unique.packagename.util.StringUtils;

public class DialerFragment extends BaseDialerFragment {
    /**
     * Message codes handled by mHandler; show and hide both end in changeNumber, so they lead to
     * the same spinner update.
     */
    private static final int MSG_SHOW_NUMBER_ACTIONS = 7;
    private static final int MSG_HIDE_NUMBER_ACTIONS = 9;
    private static final int MSG_SET_BALANCE = 5;
    private static final int MSG_GET_BALANCE = 10;
    private static final int MSG_SET_NUMBER = 11;

    private BuddyDialog buddyDialog;
    private Activity mActivity;
    private Dialpad mDialpad;
    private ImageView mAddIcon;
    private StateIconHandler mStateIcon;
    private Spinner mCountriesSpinner;
    private CountryAdapterDialpad mCountriesAdapter;
    private Button mBalanceButton;
    private PhoneBookActionsHandler mPhoneBookActionHandler;
    private IBalanceHandler mBalanceHandler;
    /**
     * Last formatted balance known to getPlanInfo; it changes only when a current balance exists
     * and is otherwise posted unchanged.
     */
    private String mBalance = "";
    /**
     * Minutes text shown under the balance, such as "30 Mins"; set by getPlanInfo and empty when
     * there is no plan or no readable minutes.
     */
    public String mPlanMinutes = "";
    /**
     * Active plan chosen by refreshActivePlans; setupActivePlanFeatures writes into it, so it must
     * be set before that method runs.
     */
    private Plan mPlan = null;
    /**
     * Time in milliseconds when the dialog's waiting state was shown; handleMsg uses it to hold
     * later dialog updates back until that state has been visible for 2500 ms.
     */
    private long showSearchMessageTime;
    private IBalanceHandler.IBalanceListener mBalanceListener = new IBalanceHandler.IBalanceListener() {

        @Override
        public void onError() {

        }

        @Override
        public void onBonus(CopyOnWriteArrayList<BonusItem> bonusItems) {

        }

        @Override
        public void onBalance(Balance balance) {
            // Posts instead of updating the button directly, so the text change runs on mHandler's
            // thread whatever thread the balance handler calls back on.
            mHandler.sendMessage(mHandler.obtainMessage(MSG_SET_BALANCE, balance.getFormatedBalance()));
        }
    };
    /**
     * Created without a Looper argument, so it is bound to the thread that constructs the
     * fragment; every view change requested from callbacks goes through here.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_SHOW_NUMBER_ACTIONS:
                    changeNumber();
                    break;
                case MSG_HIDE_NUMBER_ACTIONS:
                    changeNumber();
                    break;
                case MSG_SET_NUMBER:
                    String number = (String) msg.obj;
                    mDialpad.setNumber(number);
                    break;
                // Skips the update once the fragment is detached, since getActivity and
                // getResources are needed to build the text.
                case MSG_SET_BALANCE: {
                    String text = (String) msg.obj;
                    if (isAdded()) {
                        SpannableString spanText = prepareBalanceBtnText(text);
                        mBalanceButton.setText(spanText, TextView.BufferType.SPANNABLE);
                    }
                    break;
                }
                // Asks the balance handler for a refresh; the answer comes back through
                // mBalanceListener as MSG_SET_BALANCE.
                case MSG_GET_BALANCE:
                    IBalanceHandler h = VippieApplication.getFeaturesManager().getBalanceHandler();
                    if (h != null) {
                        h.check(getActivity(), IBalanceHandler.OnAction.REFRESH);
                    }
                    break;
            }
        }

        // Uses the current mPlanMinutes, so a balance posted before the first getPlanInfo finishes
        // shows an empty minutes line.
        private SpannableString prepareBalanceBtnText(String text) {
            return prepareBalanceBtnText(text, mPlanMinutes);
        }

        private SpannableString prepareBalanceBtnText(String text, String minutes) {
            DisplayMetrics metrics = new DisplayMetrics();
            getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
            String prefix = getString(R.string.msg_account_state);
            // The trailing "aa" is a placeholder that the ImageSpan below replaces with the help
            // icon. For text "5.00" and minutes "30 Mins" this gives "5.00\n30 Mins aa".
            text += "\n" + minutes + " aa";
            SpannableString spanText = new SpannableString(text);
            // At 120 dpi or lower the plain text is returned with no prefix, colour or icon, so
            // the "aa" placeholder stays visible as letters.
            if (metrics.densityDpi > 120) {
                spanText = new SpannableString(prefix + ":\n" + text);
                // Colours the prefix and its colon: the span ends at prefix.length() + 1, right
                // after the ':'.
                spanText.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.vippie_violet)), 0, prefix.length() + 1, 0);
                Drawable d = getResources().getDrawable(R.drawable.help_plan_small);
                d.setBounds(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
                // Covers the last two characters, which are the "aa" placeholder added above.
                spanText.setSpan(new ImageSpan(d), spanText.length() - 2, spanText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                // Exactly 160 dpi gets the smaller 0.65 scale; every other density above 120 gets
                // 0.85.
                if (metrics.densityDpi == 160) {
                    spanText.setSpan(new RelativeSizeSpan(0.65f), 0, spanText.length(), 0);
                } else {
                    spanText.setSpan(new RelativeSizeSpan(0.85f), 0, spanText.length(), 0);
                }
            }
            return spanText;
        }
    };
    /**
     * Adapter position of the chosen country; getChosenCountryPrefix reads it, so it must be a
     * valid index for the adapter.
     */
    private int mCurrentPosition = 0;
    private DialpadListener mDialpadListener = new DialpadListener();

    /**
     * The spinner reports a selection once when it is first laid out; this flag lets the listener
     * ignore that first call, so changeCountry does not rewrite the number set in onCreateView.
     */
    private boolean firstTimeSpinnerSelected = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The base class inflates the layout; the views looked up below must exist in it.
        View view = super.onCreateView(inflater, container, savedInstanceState);

        mActivity = getActivity();

        // Must come after mActivity is assigned, because BuddyDialog is built with it.
        initDialog();
        mDialpad = (Dialpad) view.findViewById(R.id.dialer_dialpad);
        mDialpad.setListener(mDialpadListener);
        mAddIcon = (ImageView) view.findViewById(R.id.add_contact_icon);
        mStateIcon = new StateIconHandler((ImageView) view.findViewById(R.id.dialer_state_icon));
        mCountriesSpinner = (Spinner) view.findViewById(R.id.country_spinner);
        mCountriesAdapter = new CountryAdapterDialpad(mActivity);
        mCountriesSpinner.setAdapter(mCountriesAdapter);
        mBalanceButton = (Button) view.findViewById(R.id.dialpad_btn_balance);
        // Opens the top-up screen; setupActivePlanFeatures later replaces this listener with one
        // that opens the same screen.
        mBalanceButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startRechargeActivity();
            }
        });
        mAddIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                contactAdd(getNumber());
            }
        });
        mCountriesSpinner.setOnItemSelectedListener(mCountriesSpinnerSelectedListener);

        // A number passed in the launching intent's data prefills the dialpad; otherwise it starts
        // empty.
        if (getActivity().getIntent().getData() != null) {
            String value = Uri.decode(getActivity().getIntent().getData().toString());
            // Drops the first four characters of the decoded intent data, so "tel:123" gives "123"
            // and "tel:%2B44" gives "+44". This assumes a four-character scheme prefix.
            mDialpad.setNumber(value.substring(4));
        } else {
            mDialpad.setNumber((""));
        }

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Paired with unregisterSipListener in onDestroyView, so the icon listens only while the
        // view exists.
        mStateIcon.registerSipListener();
        mStateIcon.updateRegistrationStatus();

        // Covers a registration that began before the listener was registered, which would
        // otherwise show no progress state.
        if (getSipManager().isRegistering()) {
            onRegistrationStarted();
        }

        // May be null when the features manager offers no balance handler; then no listener is
        // registered and only the refresh message below is sent.
        mBalanceHandler = VippieApplication.getFeaturesManager().getBalanceHandler();
        if (mBalanceHandler != null) {
            mBalanceHandler.registerListener(mBalanceListener);
            Balance b = mBalanceHandler.getCurrentBalance();
            if (b != null) {
                mHandler.sendMessage(mHandler.obtainMessage(MSG_SET_BALANCE, b.getFormatedBalance()));
            }
        }
        // Always sent; MSG_GET_BALANCE looks the handler up again and does nothing if it is still
        // null.
        mHandler.sendEmptyMessage(MSG_GET_BALANCE);
    }

    @Override
    public void onDestroyView() {
        // Removes the listener before the base class tears the view down.
        mStateIcon.unregisterSipListener();
        super.onDestroyView();
    }

    private String getNumber() {
        return mDialpad.getNumber();
    }

    @Override
    public void onResume() {
        super.onResume();
        Settings settings = VippieApplication.getSettings();
        // Reapplies the feedback settings on each resume because onPause switches vibration and
        // tones off.
        mDialpad.setVibration(settings.isButtonsVibrationEnabled());
        mDialpad.setSounds(settings.isDialpadButtonsToneEnabled());
        mDialpad.cancelAllButtons(false);
        // Runs a check tagged ON_REGISTRATION and then refreshes the active plans, both only when
        // a balance handler exists.
        checkBalance();

        // Repeats the cached-balance display and refresh request from onViewCreated, so returning
        // to the screen shows current figures.
        if (mBalanceHandler != null) {
            mBalanceHandler.registerListener(mBalanceListener);
            Balance b = mBalanceHandler.getCurrentBalance();
            if (b != null) {
                mHandler.sendMessage(mHandler.obtainMessage(MSG_SET_BALANCE, b.getFormatedBalance()));
            }
        }
        mHandler.sendEmptyMessage(MSG_GET_BALANCE);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Silences the keypad while paused; onResume restores both from settings.
        mDialpad.setVibration(false);
        mDialpad.setSounds(false);
        mDialpad.cancelAllButtons(true);
    }

    @Override
    public void onDestroy() {
        // Unregistered here, not in onPause, so balance updates keep arriving while paused;
        // onResume registers the same listener again.
        if (mBalanceHandler != null) {
            mBalanceHandler.unregisterListener(mBalanceListener);
            mBalanceHandler = null;
        }
        super.onDestroy();
    }

    private void callFromDialpad() {
        // With no connection only a toast is shown and the number stays in place.
        if (!VippieApplication.internetConnectionAvailable()) {
            Toast.makeText(getContext(), R.string.regstate_default_error, Toast.LENGTH_LONG).show();
        } else {
            Log.d("DialerActivity: callFromDialpad: getSipForNumber: " + mDialpad.getSipForNumber(getNumber()));
            if (mDialpad != null) {
                String number = getNumber();
                AndroidSettings settings = VippieApplication.getSettings();
                // An empty dialpad is a redial request: the first press restores the last stored
                // number and a second press calls it.
                if (!TextUtils.isEmpty(number)) {
                    settings.setLastNumberFromDialpad(number);
                    makeDialpadCall(number, mDialpad.getNonFormattedNumber(), getChosenCountryPrefix());
                } else {
                    // The stored number is whatever setLastNumberFromDialpad saved on the last
                    // call with a non-empty number.
                    mDialpad.setNumber(settings.getLastNumberFromDialpad());
                }
            }
        }
    }

    /**
     * Chooses between free and paid calls from the result of getSipForNumber, which is either
     * "sip_not_found", "non_vippie_user" or a SIP name.
     */
    private void handleVippieCheckAndCall(String number) {
        if (VippieApplication.getSipManager().isRegistered() && mDialpad.isSearchingInProgress()) {
            // While a lookup is still running with no result, the dialog gets its waiting state
            // (message 0) and the time is stored; results arriving later through DialpadListener
            // are delayed so that state stays visible for at least 2500 ms.
            if (mDialpad.getSipForNumber(number).equals("sip_not_found")) {
                showSearchMessageTime = System.currentTimeMillis();
                buddyDialog.getHandler().sendEmptyMessage(0);
                return;
            }
        }
        // Any other value is taken as a SIP name, and the dialog opens in its found state (message
        // 1), offering a free call, free video call, paid call or SMS invite.
        if (!mDialpad.getSipForNumber(number).equals("sip_not_found") && !mDialpad.getSipForNumber(number).equals("non_vippie_user")) {
            Log.d("DialerActivity: smake free call to : " + mDialpad.getSipForNumber(number));
            buddyDialog.getHandler().sendEmptyMessage(1);
            buddyDialog.show();
        } else {
            // "sip_not_found" outside a running search, or "non_vippie_user", leads to the
            // two-argument makeDialpadCall, which receives no chosen country prefix.
            makeDialpadCall(number, mDialpad.getNonFormattedNumber());
        }
    }

    private void initDialog() {
        // Each callback reads the dialpad when it fires, so it uses the number shown at that
        // moment, not the one present when the dialog was built.
        buddyDialog = new BuddyDialog(mActivity, new BuddyDialog.IBuddyDialog() {
            @Override
            public void makePaidCall() {
                makeDialpadCall(getNumber(), mDialpad.getNonFormattedNumber());
            }

            @Override
            public void makeFreeVideoCall() {
                // The SIP name found for the number goes into the URI together with the
                // unformatted number; clearLastUser runs after the call is started.
                SipUri sipUri = new SipUri(mDialpad.getSipForNumber(getNumber()), "", mDialpad.getNonFormattedNumber(), "");
                CallActivity.makeOutgoingCall(mActivity, sipUri.buildFormattedUri(), true);
                mDialpad.clearLastUser();
            }

            @Override
            public void makeFreeCall() {
                SipUri sipUri = new SipUri(mDialpad.getSipForNumber(getNumber()), "", mDialpad.getNonFormattedNumber(), "");
                CallActivity.makeOutgoingCall(mActivity, sipUri.buildFormattedUri(), false);
                mDialpad.clearLastUser();
            }

            @Override
            public void inviteBySMS() {
                TellFriendUtils tellFriendUtils = new TellFriendUtils(mActivity);
                tellFriendUtils.tellBySms(getNumber());
            }
        });
    }

    /**
     * Static, so it needs no fragment instance; it only hands the context to LogCollector.
     */
    public static void collectAndSendLogs(Context context) {
        LogCollector.handleSystemLog(context);
    }

    private void checkBalance() {
        if (mBalanceHandler != null) {
            mBalanceHandler.check(getActivity(), IBalanceHandler.OnAction.ON_REGISTRATION, "");
            refreshActivePlans();
        }
    }

    protected void checkRate(String prefix) {
        Intent intent = new Intent(getActivity(), CheckrateActivity.class);
        // The extra is added only for a non-empty prefix; null or "" opens the rate screen with no
        // preset.
        if (prefix != null && prefix.length() > 0) {
            intent.putExtra("EXTRA_PREFIX", prefix);
        }
        startActivity(intent);
    }

    @Override
    public String getName(Context context) {
        return context.getString(R.string.more_dialpad);
    }


    private void contactAdd(String number) {
        // The returned handler is kept so onActivityResult can pass it the result of the contact
        // screen it starts.
        mPhoneBookActionHandler = new PhoneBookActionsHandler.AddNewContactAction().setData(number, null).perform(this);
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results for every request arrive here; before the first contactAdd the handler is null
        // and they are ignored.
        if (mPhoneBookActionHandler != null) {
            mPhoneBookActionHandler.handleActivityResult(this, requestCode, resultCode, data);
        }
    }

    private void startRechargeActivity() {
        // Opens TopUpPopUp and asks it to show the balance view.
        startActivity(new Intent(getActivity(), TopUpPopUp.class).putExtra(TopUpActivity.KEY_SHOW, TopUpActivity.KEY_BALANCE));
    }

    protected void callVoiceMail() {

    }

    private AdapterView.OnItemSelectedListener mCountriesSpinnerSelectedListener = new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> arg0, View arg1, int pos, long arg3) {
            Log.e("DialerFragment: on spiner item" + pos);
            // The first call is the spinner's own initial selection and is only recorded; later
            // calls store the position before changeCountry reads it through
            // getChosenCountryPrefix.
            if (firstTimeSpinnerSelected) {
                mCurrentPosition = pos;
                changeCountry(pos);
            } else {
                firstTimeSpinnerSelected = true;
            }
        }

        @Override
        public void onNothingSelected(AdapterView<?> arg0) {
            // Falls back to the first country when the spinner reports no selection.
            mCurrentPosition = 0;
        }
    };

    private void changeCountry(int pos) {

        String number = mDialpad.getNumber();
        Log.d("DialerFragment changeCountry number " + number + " position " + pos);
        String countryCode = getChosenCountryPrefix();
        // A normalized prefix shorter than 5 characters is treated like an empty number: the
        // dialpad is replaced with "+" and the country code, so code "48" shows "+48".
        String prefix = PhoneNumberVippie.normalizePrefix(number, "", "");
        if (number.isEmpty() || prefix.length() < 5) {
            number = "+" + countryCode;
            mDialpad.setNumber(number);
        } else {
            String countryCodeDialpad = PhoneNumberVippie.getCountryCodeFromNumber(number);
            Log.d("DialerFragment countryCodeDialpad " + countryCodeDialpad);
            String changeNumber = null;
            // A number that already has a country code keeps its prefix and national part with the
            // code swapped; one without gets "+code" in front, so "555123" with code "1" becomes
            // "+1555123".
            if (countryCodeDialpad != null) {
                changeNumber = PhoneNumberVippie.getPrefix(number) + countryCode + PhoneNumberVippie.getNationalNumber(number);
            } else {
                changeNumber = "+" + countryCode + number;
            }
            mDialpad.setNumber(changeNumber);
        }

    }

    private void changeNumber() {
        // The listener is detached while the spinner is moved programmatically and attached again
        // on both exit paths.
        mCountriesSpinner.setOnItemSelectedListener(null);
        String number = mDialpad.getNumber();
        // An empty number, or one with no prefix, shows the user's default country.
        if (number.isEmpty() || PhoneNumberVippie.getPrefix(number).isEmpty()) {
            mCountriesSpinner.setVisibility(View.VISIBLE);
            setDefaultFlag();
            mCountriesSpinner.setOnItemSelectedListener(mCountriesSpinnerSelectedListener);
            return;
        }
        AndroidSettings settings = VippieApplication.getSettings();
        String userCountryCode = settings.getCoutryCode();

        // The ISO is derived from the number, with the user's own country code as context; a null
        // result hides the spinner but keeps its space, since INVISIBLE is used, not GONE.
        String iso = PhoneNumberVippie.getIsoFromNumber(number, userCountryCode);
        Log.d("DialerFragment changeNumber " + number + " userCountryCode: " + userCountryCode + " iso: " + iso + " CountryCode " + PhoneNumberVippie.getCountryCodeFromNumber(number));
        if (iso != null) {
            mCountriesSpinner.setVisibility(View.VISIBLE);
            setCountryFromIso(iso, true);
        } else {
            mCountriesSpinner.setVisibility(View.INVISIBLE);
        }
        mCountriesSpinner.setOnItemSelectedListener(mCountriesSpinnerSelectedListener);
    }

    private void setDefaultFlag() {
        String counrtyIso = VippieApplication.getSettings().getCoutryIso();
        // An empty stored ISO falls back to a lookup by the stored dialling code.
        if (counrtyIso.isEmpty()) {
            setCountryFromCc(VippieApplication.getSettings().getCoutryCode(), true);
        } else {
            setCountryFromIso(counrtyIso, true);
        }
    }

    protected void setCountryFromIso(String iso, boolean smooth) {
        // An unmatched ISO gives position 0, so the spinner falls back to the first country.
        mCurrentPosition = findCountryPosByIso(iso);
        mCountriesSpinner.setSelection(mCurrentPosition, smooth);
    }

    protected void setCountryFromCc(String cc, boolean smooth) {
        mCurrentPosition = findCountryPosByCc(cc);
        mCountriesSpinner.setSelection(mCurrentPosition, smooth);
    }

    protected int findCountryPosByIso(String iso) {
        int result = 0;
        // Labels hold the ISO code in square brackets, so "pl" is upper-cased and searched as
        // "[PL]"; the first label that contains it wins.
        if (!iso.equals("")) {

            for (int i = 0; i < mCountriesAdapter.getCount(); i++) {
                if (mCountriesAdapter.getItem(i).toString().contains("[" + iso.toUpperCase() + "]")) {
                    result = i;
                    break;
                }
            }
        }
        return result;
    }

    private String getChosenCountryPrefix() {
        // Expects a label like "Poland (+48) [PL]" and returns the digits between "(+" and the
        // next ")", here "48"; every label is expected to contain both.
        String spinnerText = mCountriesAdapter.getItem(mCurrentPosition).toString();
        String prefix = spinnerText.substring(spinnerText.indexOf("(+") + 2, spinnerText.indexOf(")", spinnerText.indexOf("(+") + 2));

        return prefix;
    }

    /**
     * Like the ISO lookup, an empty cc or one that matches no "(+cc)" label falls back to position 0.
     */
    protected int findCountryPosByCc(String cc) {
        int result = 0;
        if (!cc.equals("")) {
            for (int i = 0; i < mCountriesAdapter.getCount(); i++) {
                if (mCountriesAdapter.getItem(i).toString().contains("(+" + cc + ")")) {
                    result = i;
                    break;
                }
            }
        }
        return result;
    }


    /**
     * Country list for the spinner with an optional filtered view: until filterCountries runs each
     * call defers to CountryAdapter, and afterwards getCount and getItem read the filtered list.
     */
    public class CountryAdapterDialpad extends CountryAdapter {
        private static final String PROFILE_COUNTRY_TRIM_SEQ = " (";
        /**
         * Captures the upper-case ISO in brackets after a "(+code)" part; because filterCountries
         * uses find, a multi-word label such as "United Kingdom (+44) [GB]" still matches on
         * "Kingdom (+44) [GB]" and yields "GB".
         */
        private static final String ISO_REGEXP = "\\w* \\(\\+\\w*\\) \\[([A-Z]*)\\]";

        /**
         * Null until filterCountries runs; after that it holds the entries whose ISO is in the
         * filter.
         */
        ArrayList<CountryItem> mFiltered;

        public CountryAdapterDialpad(Context a) {
            super(a);

        }

        @Override
        public View getSpinnerView(int position, View convertView, ViewGroup parent) {
            // Reuses a recycled row when one is given; updateFlag then refreshes it for this
            // position.
            if (convertView == null) {
                convertView = LayoutInflater.from(mContext).inflate(R.layout.registration_spinner_item_dialpad, null);
            }
            updateFlag(convertView, (String) getItem(position));
            return convertView;
        }

        @Override
        public Object getItem(int position) {
            // Returns the filtered label only when the filtered list has entries; with a null or
            // empty filtered list the parent's item is returned.
            if (mFiltered != null && mFiltered.size() > 0) {
                return mFiltered.get(position).label;
            }
            return super.getItem(position);
        }

        /**
         * Returns "" unless a filtered list with entries exists, since only filtered items carry
         * an ISO.
         */
        public String getIso(int position) {
            if (mFiltered != null && mFiltered.size() > 0) {
                return mFiltered.get(position).iso;
            }
            return "";
        }

        @Override
        public int getCount() {
            // Once filterCountries has run, the count is the filtered size, even when that is 0.
            if (mFiltered != null) {
                return mFiltered.size();
            }
            return super.getCount();
        }

        /**
         * Pairs a full adapter label with the ISO code parsed from it.
         */
        public class CountryItem {
            public final String label;
            public final String iso;

            public CountryItem(String label, String iso) {
                super();
                this.label = label;
                this.iso = iso;
            }
        }

        /**
         * Scans every raw entry with ISO_REGEXP; the initial capacity is the filter size, and
         * trimToSize drops unused slots afterwards.
         */
        public void filterCountries(Set<String> filter) {
            Pattern pIso = Pattern.compile(ISO_REGEXP);
            mFiltered = new ArrayList<CountryItem>(filter.size());
            for (int i = 0; i < mEntries.length; i++) {
                String currentEntry = mEntries[i];
                Matcher mIso = pIso.matcher(currentEntry);

                // An entry that matches more than once can add several items, one for each match
                // whose ISO is in the filter.
                while (mIso.find()) {
                    String iso = mIso.group(1);
                    if (!StringUtils.isNullOrEmpty(iso)) {
                        // Matching is exact and case-sensitive, so filter values must be
                        // upper-case codes like "GB".
                        if (filter.contains(iso)) {
                            CountryItem ci = new CountryItem(currentEntry, iso);
                            mFiltered.add(ci);
                        }
                    }
                }
            }

            mFiltered.trimToSize();
        }
    }


    class DialpadListener implements Dialpad.DialpadListener {
        @Override
        public void onVoiceMail() {
            callVoiceMail();
        }

        @Override
        public void onNumberChanged(String number, int lastKeyPressed) {
            // Any change posts a message; both codes run changeNumber on mHandler's thread.
            if (number.length() > 0) {
                mHandler.sendEmptyMessage(MSG_SHOW_NUMBER_ACTIONS);
            } else {
                mHandler.sendEmptyMessage(MSG_HIDE_NUMBER_ACTIONS);
            }
        }

        @Override
        public void onKeyPressed(int viewId) {
            if (viewId == R.id.dialpad_btn_dialer_call) {
                callFromDialpad();
            }
        }

        @Override
        public void isVippieNumber(boolean isVippie) {
            // Acts only while the dialog is open; the found state (message 1) goes through
            // handleMsg so it respects the minimum waiting time.
            if (isVippie == true) {
                if (buddyDialog != null && buddyDialog.isShowing()) {
                    Message msg = new Message();
                    msg.what = 1;
                    handleMsg(msg);
                }
            }
        }

        @Override
        public void onRateResult(ICheckRateHandler.RateInfo rate) {
            if (buddyDialog != null) {
                // Builds the text for a number that has no account here from the app name and the
                // formatted rate; it is sent as message 2 with the text as its object.
                String rateText = String.format(getString(R.string.dialer_msg_number_non_vippie), getString(R.string.app_name), Money.getFormatedValueCurrency(rate.mRate));
                String rateMessage = String.format(rateText);
                Message msg = new Message();
                msg.what = 2;
                msg.obj = rateMessage;
                handleMsg(msg);
            }
        }

        @Override
        public void onHideDialpad() {
        }

        private void handleMsg(Message msg) {
            if (buddyDialog != null && buddyDialog.isShowing()) {
                //show dialog for at least 2,5 sec
                long TIME_SHOW = 2500;
                // Elapsed time since the waiting state was shown; the rest of the 2500 ms becomes
                // the delay. Shown 1000 ms ago gives 1500 ms; shown 3000 ms ago gives 0.
                long showPeriod = System.currentTimeMillis() - showSearchMessageTime;
                long diff = TIME_SHOW - showPeriod;
                // Negative remainders are clamped to 0; while showSearchMessageTime is still 0 the
                // elapsed time is the whole clock value, so the message goes out at once.
                diff = diff <= 0 ? 0 : diff;
                // Delivered to the dialog's own handler, not to mHandler.
                buddyDialog.getHandler().sendMessageDelayed(msg, diff);
            }
        }
    }

    private void refreshActivePlans() {
        // Requests the plan list, keeps the active entries, picks the one that expires last and
        // fetches its details; an error response does nothing.
        new GetPlansAsyncTask(new IPlansResponse() {

            @Override
            public void onResponseReceived(String result) {

                ArrayList<Plan> activePlans = new ArrayList<Plan>();

                try {
                    JSONArray jPlanArr = new JSONArray(result);
                    Plan tmpPlan;
                    for (int i = 0; i < jPlanArr.length(); i++) {
                        tmpPlan = new Plan();
                        JSONObject jPlan = jPlanArr.getJSONObject(i);
                        // Entries without "a", or with it false, are skipped; for active ones
                        // every other key is required, and a missing key throws.
                        if (jPlan.optBoolean("a")) {
                            tmpPlan.setName(jPlan.getString("n"));
                            tmpPlan.setDescription(jPlan.getString("ds"));
                            tmpPlan.setId(jPlan.getInt("id"));
                            tmpPlan.setPeriodNumber(jPlan.getInt("pn"));
                            tmpPlan.setPeriodCost(jPlan.getDouble("pc"));
                            tmpPlan.setStartupCost(jPlan.getDouble("sc"));
                            tmpPlan.setActive(jPlan.getBoolean("a"));
                            tmpPlan.setAvailable(jPlan.getBoolean("av"));
                            tmpPlan.setExpiredDate(jPlan.getString("ex"));
                            activePlans.add(tmpPlan);
                        }
                    }
                } catch (JSONException e) {
                    // The catch sits outside the loop, so a bad entry stops parsing but plans
                    // added before it are still used.
                    Log.w("Error while parsing response Plan JSON", e);
                }
                Log.d("DialerActivity Active plans count: " + activePlans.size());
                Plan tmpPlan = null;

                // Keeps the first plan, then replaces it whenever isOlder says its expiry comes
                // before the current one's, leaving the plan with the latest expiry; on a tie the
                // earlier entry stays.
                for (Plan currPlan : activePlans) {
                    if (tmpPlan != null && !isOlder(tmpPlan.getExpiredDate(), currPlan.getExpiredDate())) {
                        continue;
                    }
                    tmpPlan = currPlan;
                }

                // With no active plan, mPlan keeps its previous value and no details are
                // requested.
                if (tmpPlan != null) {
                    mPlan = tmpPlan;
                    getPlanInfo(mPlan.getId());
                }
            }

            @Override
            public void onResponseError(String errorText) {

            }
        }, getActivity(), false).execute();


    }

    /**
     * The response's "tp" array supplies the minutes, read from the "as" value of its first
     * element.
     */
    private void getPlanInfo(int planId) {
        new GetPlanAsyncTask(new IPlansResponse() {

            @Override
            public void onResponseReceived(String result) {
                String minutes = "";
                try {
                    Log.d(result);
                    JSONObject jPlan = new JSONObject(result);
                    JSONArray tp = jPlan.getJSONArray("tp");
                    if (tp.length() > 0) {
                        // Only the first element counts; an empty "tp" leaves the minutes empty.
                        int m = ((JSONObject) tp.get(0)).getInt("as");
                        minutes = setupActivePlanFeatures(m);
                    }
                } catch (JSONException e) {
                    Log.e(e);
                }
                // Assigned even when parsing failed, so a failed response clears the minutes text.
                mPlanMinutes = minutes;

                // The balance shown is whatever is cached now; if none exists, the previous
                // mBalance, initially "", is posted.
                Balance b = VippieApplication.getFeaturesManager().getBalanceHandler().getCurrentBalance();
                if (b != null) {
                    mBalance = b.getFormatedBalance();
                }
                mHandler.sendMessage(mHandler.obtainMessage(MSG_SET_BALANCE, mBalance));
                Log.d("DialerActivity Time left left: " + mPlanMinutes);
            }

            @Override
            public void onResponseError(String errorText) {

            }
        }, getContext(), planId).execute();
    }

    class GetPlanAsyncTask extends PlansAsyncTask {
        private String mParam = "";

        public GetPlanAsyncTask(IPlansResponse responseListener, Context context, int planId) {
            super(responseListener);
            try {
                // The request parameter is a JSON object holding only the plan id, such as
                // {"id":12}.
                mParam = new JSONObject().put("id", planId).toString();
            } catch (JSONException e) {
                Log.e(e);
            }
        }

        @Override
        public List<NameValuePair> getNameValuePair() {
            List<NameValuePair> params = super.getNameValuePair();
            // Adds the plan id as "pm" on top of the base parameters.
            params.add(new BasicNameValuePair("pm", mParam));
            return params;
        }

        @Override
        public String getMethodName() {
            return "getPlan";
        }
    }

    /**
     * Formats the count as "N Mins", stores it on mPlan and returns it for the button text; 30
     * gives "30 Mins".
     */
    private String setupActivePlanFeatures(int minutes) {
        String minutesFormatted = minutes + " Mins";
        mPlan.setTimeFormattedLeft(minutesFormatted);
        // Replaces the listener set in onCreateView; the new one opens the same top-up view.
        mBalanceButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                startActivity(new Intent(getActivity(), TopUpPopUp.class).putExtra(TopUpActivity.KEY_SHOW, TopUpActivity.KEY_BALANCE));
            }
        });
        return minutesFormatted;
    }

    /**
     * Compares two dash-separated numeric strings field by field from the left and returns true
     * only when the first is strictly smaller. "1-5-9" against "1-6-0" is true at the second
     * field; equal strings give false.
     */
    private boolean isOlder(String olderThanStr, String otherStr) {
        String[] olderThan = olderThanStr.split("-");
        String[] other = otherStr.split("-");

        // The loop follows the first string's field count, so the second needs at least as many
        // fields, and each field must parse as an int.
        for (int i = 0; i < olderThan.length; i++) {
            int olderPart = Integer.parseInt(olderThan[i]);
            int otherPart = Integer.parseInt(other[i]);
            if (olderPart < otherPart) {
                return true;
            }
            if (olderPart > otherPart) {
                return false;
            }
        }
        // All fields equal means neither is older.
        return false;
    }

}
