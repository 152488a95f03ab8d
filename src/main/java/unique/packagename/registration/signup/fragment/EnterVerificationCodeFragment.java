/*
 * Collects a phone number, its country and a four-digit verification code, and hands them to the
 * hosting SignUpActivity. onViewCreated wires the continue button, fills the country spinner from
 * the SIM's country, prefills the number field from the device's line number with the country code
 * removed, and hooks up the code field. Three triggers lead to signUp: the continue button,
 * entering the fourth code digit, and the keyboard's send action. signUp builds a
 * RegistrationNumber from the spinner choice and the normalized number, checks the number length
 * and then the code length, and either forwards both or marks the failing field with an error.
 */
package unique.packagename.registration.signup.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.alimuzaffar.lib.pin.PinEntryEditText;

import unique.packagename.R;
import unique.packagename.registration.PhoneNumberUtil;
import unique.packagename.registration.signup.NumberCountryAdapter;
import unique.packagename.registration.signup.SignUpActivity;
import unique.packagename.registration.signup.data.RegistrationNumber;

public class EnterVerificationCodeFragment extends Fragment {
	private static final String TAG = "EnterVerifCodeFragment";
	/**
	 * Exact code length: the pin listener submits as soon as the text reaches it, and
	 * isCodeProperLength accepts no other length.
	 */
	public static final int VERIFICATION_CODE_LENGTH  = 4;
	/**
	 * Inclusive bounds on the normalized number, so lengths 5 through 15 pass; for example a
	 * 4-digit number is rejected and a 15-digit one is accepted.
	 */
	public static final int NUMBER_MIN_LENGTH = 5;
	public static final int NUMBER_MAX_LENGTH = 15;
	

	private PinEntryEditText codeEditText;

	private Spinner countriesSpinner;

	private EditText number;

	/**
	 * Created in setupCountriesSpiner; getPhoneNumberWithoutCc and both getChosen methods read it,
	 * so they can only run after that setup.
	 */
	private NumberCountryAdapter countriesAdapter;

	public static EnterVerificationCodeFragment newInstance() {
		return new EnterVerificationCodeFragment();
	}

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		return inflater.inflate(R.layout.enter_verification_code, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		setupListeners(view);
		// The spinner and its adapter must be set up before the number is prefilled, because
		// getPhoneNumberWithoutCc looks up the SIM's country code through countriesAdapter.
		countriesSpinner = (Spinner) view.findViewById(R.id.country_spinner);
		setupCountriesSpiner();
		number = (EditText) view.findViewById(R.id.phone_number);
		number.setText(getPhoneNumberWithoutCc());
		codeEditText = (PinEntryEditText) view.findViewById(R.id.code);
		codeEditText.setOnPinEnteredListener(new PinEntryEditText.OnPinEnteredListener() {
			@Override
			public void onPinEntered(CharSequence str) {
				if (str.length() == VERIFICATION_CODE_LENGTH) { // the last digit was just entered
					signUp();
				}
			}
		});
		codeEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				boolean handled = false;
				// Only the send action submits. Returning true consumes it, while any other action
				// returns false so the default handling still runs.
				if (actionId == EditorInfo.IME_ACTION_SEND) {
					signUp();
					handled = true;
				}
				return handled;
			}
		});
	}

	/**
	 * Reads the device's line number and SIM country ISO. Returns an empty string when the number
	 * is null or the ISO is empty, otherwise drops every '+' and strips a leading country code.
	 * Example: +4912345 with country code 49 becomes 4912345, which starts with 49, so 12345 is
	 * returned. A number that does not start with the code is returned unchanged.
	 */
	protected String getPhoneNumberWithoutCc() {
		TelephonyManager telephonyManager = (TelephonyManager) getActivity().getSystemService(Context.TELEPHONY_SERVICE);
		String phoneNumber = telephonyManager.getLine1Number();
		String countryIso = telephonyManager.getSimCountryIso();
		String countryCode = countriesAdapter.findCountryCodeByIso(countryIso);
		if (phoneNumber == null || "".equals(countryIso)) {
			return "";
		}
		phoneNumber = phoneNumber.replace("+", "");
		if (phoneNumber.startsWith(countryCode)) {
			return phoneNumber.replaceFirst(countryCode, "");
		} else {
			return phoneNumber;
		}
	}

	/**
	 * Selects the spinner entry for the SIM's country ISO, without animation.
	 */
	protected void setupCountriesSpiner() {
		countriesAdapter = new NumberCountryAdapter(getActivity());
		countriesSpinner.setAdapter(countriesAdapter);
		TelephonyManager telephonyManager = (TelephonyManager) getActivity().getSystemService(Context.TELEPHONY_SERVICE);
		String countryIso = telephonyManager.getSimCountryIso();
		setCountryFromIso(countryIso, false);
	}

	protected void setCountryFromIso(String countryIso, boolean smooth) {
		int countryPos = countriesAdapter.findCountryPosByIso(countryIso);
		countriesSpinner.setSelection(countryPos, smooth);
	}

	private void setupListeners(View view) {
		view.findViewById(R.id.button_continue).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				signUp();
			}
		});
	}

	/**
	 * The number is checked before the code, so when both are wrong only the number error is
	 * shown. The code is read fresh from codeEditText on every call, whichever trigger fired.
	 */
	private void signUp() {
		RegistrationNumber registrationNumber = new RegistrationNumber(getChosenCountryIso(), getChosenCountryCode(), getRawNumberNormalized());
		if (isNumberProperLength(registrationNumber.rawNumber)) {
			if (isCodeProperLength(codeEditText.getText().toString())) {
				sendCode(registrationNumber);
			} else {
				showCodeWrongLengthError();
			}
		} else {
			showNumberWrongLengthError();
		}
	}

	protected String getChosenCountryCode() {
		return countriesAdapter.getCountryCode(countriesSpinner.getSelectedItemPosition());
	}

	protected String getChosenCountryIso() {
		return countriesAdapter.getCountryIso(countriesSpinner.getSelectedItemPosition());
	}

	public static boolean isNumberProperLength(String rawNumber) {
		return rawNumber.length() >= NUMBER_MIN_LENGTH && rawNumber.length() <= NUMBER_MAX_LENGTH;
	}

	public static boolean isCodeProperLength(String code) {
		return code.length() == VERIFICATION_CODE_LENGTH;
	}

	/**
	 * @return the entered number, normalized for registration with the chosen country code
	 */
	protected final String getRawNumberNormalized() {
		return PhoneNumberUtil.normalizeRawNumberForRegistration(number.getText().toString(), getChosenCountryCode());
	}

	private void showNumberWrongLengthError() {
		Context context = number.getContext();
		number.setError(context.getString(R.string.registration_wrong_number_length));
	}

	private void showCodeWrongLengthError() {
		// The number field's context is used only to resolve the string; the error itself is set
		// on the code field.
		Context context = number.getContext();
		codeEditText.setError(context.getString(R.string.registration_wrong_code_length));
	}

	private void sendCode(RegistrationNumber registrationNumber) {
		// When the host is not a SignUpActivity, the submission is dropped without any feedback.
		if (getActivity() instanceof SignUpActivity) {
			((SignUpActivity)getActivity()).sendCode(registrationNumber, codeEditText.getText().toString());
		}
	}

}
