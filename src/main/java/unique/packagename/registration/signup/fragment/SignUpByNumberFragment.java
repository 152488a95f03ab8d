/*
 * Collects a phone number and its country for sign-up. When the view is created, it fills a
 * country spinner and preselects the entry for the SIM's country ISO. It then prefills the number
 * field with the device's line number, minus the country code. Pressing continue hides the
 * keyboard and builds a RegistrationNumber from the selected country and the normalized input. It
 * then either hands that number to the hosting SignUpActivity to send an SMS or marks the field
 * with a length error.
 */
package unique.packagename.registration.signup.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.telephony.TelephonyManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import unique.packagename.R;
import unique.packagename.features.recharge.TopUpPopUp;
import unique.packagename.registration.PhoneNumberUtil;
import unique.packagename.registration.signup.NumberCountryAdapter;
import unique.packagename.registration.signup.SignUpActivity;
import unique.packagename.registration.signup.data.RegistrationNumber;

public class SignUpByNumberFragment extends Fragment {

    private static final String TAG = "SignUpByNumberFragment";

    /**
     * Inclusive bounds used by isNumberProperLength: 5 and 15 characters pass, 4 and 16 fail.
     */
    public static final int NUMBER_MIN_LENGTH = 5;
    public static final int NUMBER_MAX_LENGTH = 15;

    private Spinner countriesSpinner;
    private EditText number;
    private NumberCountryAdapter countriesAdapter;

    public static SignUpByNumberFragment newInstance() {
        return new SignUpByNumberFragment();
    }

    @Override
    public void onCreate(@Nullable final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(final LayoutInflater inflater, @Nullable final ViewGroup container, final Bundle savedInstanceState) {
        return inflater.inflate(R.layout.sign_up_by_number_fragment, container, false);
    }

    @Override
    public void onViewCreated(final View view, @Nullable final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Listeners can be wired before the number field is looked up because they read the field
        // only when clicked.
        setupListeners(view);

        countriesSpinner = (Spinner) view.findViewById(R.id.country_spinner);
        // Must run before getPhoneNumberWithoutCc, which looks up the country code through the
        // countriesAdapter created here.
        setupCountriesSpiner();

        number = (EditText) view.findViewById(R.id.phone_number);
        number.setText(getPhoneNumberWithoutCc());
    }

    /**
     * Reads the line number and SIM country ISO from TelephonyManager, strips a leading "+", then
     * removes the SIM country's calling code when the digits start with it.
     */
    protected String getPhoneNumberWithoutCc(){
        final TelephonyManager tMgr =(TelephonyManager) getActivity().getSystemService(Context.TELEPHONY_SERVICE);
        final String line1Number = tMgr.getLine1Number();
        final String simCountryIso = tMgr.getSimCountryIso();
        final String countryCode = countriesAdapter.findCountryCodeByIso(simCountryIso);

        // With no line number or an empty SIM ISO, the field starts empty instead of holding a
        // partial guess.
        if(line1Number != null && !"".equals(simCountryIso)){
            final String numberDigits = line1Number.replace("+", "");
            if(numberDigits.startsWith(countryCode)){
                // For example, if the adapter returned "48" and the line number were
                // "+48123456789", the digits "48123456789" become "123456789". replaceFirst treats
                // the code as a regex, which for plain digits matches literally.
                return numberDigits.replaceFirst(countryCode, "");
            }else {
                return numberDigits;
            }
        }else {
            return "";
        }
    }

    protected void setupCountriesSpiner() {
        countriesAdapter = new NumberCountryAdapter(getActivity());
        countriesSpinner.setAdapter(countriesAdapter);
        final TelephonyManager tMgr =(TelephonyManager) getActivity().getSystemService(Context.TELEPHONY_SERVICE);
        final String simCountryIso = tMgr.getSimCountryIso();
        // Preselects the SIM's country without animation; the position comes from the adapter's
        // ISO lookup.
        setCountryFromIso(simCountryIso, false);
    }

    protected void setCountryFromIso(final String countryIso, final boolean smooth) {
        final int countryPosByIso = countriesAdapter.findCountryPosByIso(countryIso);
        countriesSpinner.setSelection(countryPosByIso, smooth);
    }

    private void setupListeners(final View view) {
        view.findViewById(R.id.button_continue).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // Hides the soft keyboard before validating, so a length error on the field is not
                // covered by the keyboard.
                InputMethodManager in = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                in.hideSoftInputFromWindow(number.getWindowToken(), 0);
                signUp();
            }
        });
        ((TextView) view.findViewById(R.id.sign_up_login_with_email)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // Only a SignUpActivity host can switch to the login-based sign-up; under any
                // other host the click does nothing.
                if (getActivity() instanceof SignUpActivity) {
                    ((SignUpActivity) getActivity()).openSignUpByLoginFragment();
                }
            }
        });
    }

    @SuppressWarnings("unused")
    protected void openLegalWebView() {
        // Opens TopUpPopUp with the EULA address from resources in the "extra_url" extra; the
        // privacy variant below differs only in the string used.
        final String url = getString(R.string.dialer_eula);
        startActivity(new Intent(getActivity(), TopUpPopUp.class)
				.putExtra("extra_url", url));
    }

    @SuppressWarnings("unused")
    protected void openPrivacyPolicyWebView() {
        final String url = getString(R.string.dialer_privacy);
        startActivity(new Intent(getActivity(), TopUpPopUp.class)
				.putExtra("extra_url", url));
    }

    /**
     * Combines the spinner's ISO and code with the normalized input. Only the built object's
     * rawNumber is length-checked, and only a valid one is passed on for SMS sending.
     */
    private void signUp() {
        RegistrationNumber registrationNumber = new RegistrationNumber(
                getChosenCountryIso(), getChosenCountryCode(), getRawNumberNormalized());

        if (isNumberProperLength(registrationNumber.rawNumber)) {
            fireSendSms(registrationNumber);
        } else {
            showWrongLengthError();
        }
    }

    protected String getChosenCountryCode() {
        // Country code and ISO both read the spinner's current position, so within one signUp call
        // they describe the same adapter entry.
        return countriesAdapter.getCountryCode(countriesSpinner.getSelectedItemPosition());
    }

    protected String getChosenCountryIso() {
        return countriesAdapter.getCountryIso(countriesSpinner.getSelectedItemPosition());
    }

    public static boolean isNumberProperLength(String number) {
        return number.length() >= NUMBER_MIN_LENGTH && number.length() <= NUMBER_MAX_LENGTH;
    }

    /**
     * Normalization depends on the chosen country code, so changing the spinner changes the result
     * for the same typed text.
     */
    protected final String getRawNumberNormalized() {
        return PhoneNumberUtil
                .normalizeRawNumberForRegistration(number.getText().toString(),
                        getChosenCountryCode());
    }

    private void showWrongLengthError() {
        final Context context = number.getContext();
        // The error is shown on the number field itself, and nothing is sent.
        number.setError(context.getString(R.string.registration_wrong_number_length));
    }

    private void fireSendSms(final RegistrationNumber registrationNumber) {
        if (getActivity() instanceof SignUpActivity) {
            ((SignUpActivity) getActivity()).fireSendSms(registrationNumber);
        }
    }
}
