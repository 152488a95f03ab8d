/*
 * Shows a username and password login screen, prefilled from the RegistrationParameters and
 * RegistrationNumber passed in newInstance's argument bundle. onViewCreated reads that bundle,
 * keeps the username in lower case as the user types, and selects the country from the passed ISO
 * or else from the SIM. It also wires buttons that either submit a login or ask the hosting
 * SignUpActivity to switch screens. Submitting sends the lowered username, the password and a
 * RegistrationNumber built from the spinner's current choice to SignUpActivity.logIn. The
 * phone-number sign-up link is disabled when the phone state permission is not granted.
 */
package unique.packagename.registration.signup.fragment;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Paint;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import unique.packagename.R;
import unique.packagename.features.recharge.TopUpPopUp;
import unique.packagename.registration.signup.LoginCountryAdapter;
import unique.packagename.registration.signup.SignUpActivity;
import unique.packagename.registration.signup.data.RegistrationNumber;
import unique.packagename.registration.signup.data.RegistrationParameters;

public class LogInByUsernameFragment extends Fragment {
	private static final String TAG = "LogInByUsernameFragment";

	/**
	 * Bundle keys shared by newInstance and onViewCreated. Both parcelables must be present, since
	 * onViewCreated dereferences them without checks.
	 */
	private static final String KEY_REGISTRATION_PARAMETERS = "KEY_REGISTRATION_PARAMETERS";
	private static final String KEY_REGISTRATION_NUMBER = "KEY_REGISTRATION_NUMBER";

	private EditText username;

	private EditText password;

	private Spinner countriesSpinner;

	private LoginCountryAdapter countriesAdapter;

	/**
	 * The only path that supplies arguments. A fragment made with the bare constructor has no
	 * arguments, so getArguments() returns null and onViewCreated fails.
	 */
	public static LogInByUsernameFragment newInstance(RegistrationParameters registrationParameters, RegistrationNumber registrationNumber) {
		Bundle args = new Bundle();
		args.putParcelable(KEY_REGISTRATION_PARAMETERS, registrationParameters);
		args.putParcelable(KEY_REGISTRATION_NUMBER, registrationNumber);
		LogInByUsernameFragment fragmentReg = new LogInByUsernameFragment();
		fragmentReg.setArguments(args);
		return fragmentReg;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.log_in_by_username_fragment, container, false);
	}

	@Override
	public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		final RegistrationParameters registrationParameters = getArguments().getParcelable(KEY_REGISTRATION_PARAMETERS);
		final RegistrationNumber registrationNumber = getArguments().getParcelable(KEY_REGISTRATION_NUMBER);
		username = (EditText) view.findViewById(R.id.username);
		username.setText(registrationParameters.user);
		// Forces the username to lower case while typing. Any letter that differs from its own
		// lower-case form triggers setText with the lowered text. That call re-enters this watcher
		// with changeCase set, so the cursor is not recorded again. The position saved before the
		// rewrite is then restored, because setText moves the cursor.
		username.addTextChangedListener(new TextWatcher() {
			// Cursor position recorded before a change. onTextChanged has a parameter with the
			// same name, which is why that method writes the field through this.
			int start = 0;
			public boolean changeCase = false;

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				if(!changeCase)
					this.start = username.getSelectionStart();
			}

			@Override
			public void afterTextChanged(Editable s) {
				if (changeCase) {
					username.setSelection(start);
					changeCase = false;
				}

				// Stops at the first letter whose lower-case form differs and lowers the whole
				// text in one setText, so a single upper-case letter anywhere rewrites everything.
				// Text that is already all lower case causes no rewrite, and that ends the
				// re-entry.
				for(char c: s.toString().toCharArray()) {
					String original = String.valueOf(c);
					String lowered = String.valueOf(c).toLowerCase();
					if(!original.equals(lowered) && Character.isLetter(c)){
						changeCase = true;
						username.setText(s.toString().toLowerCase());
						break;
					}
				}
			}
		});
		password = (EditText) view.findViewById(R.id.password);
		password.setText(registrationParameters.password);
		view.findViewById(R.id.button_continue).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				RegistrationNumber numberFromUI = getRegistrationNumber();
				// The username is lowered again here, so the value sent follows the watcher's rule
				// even if the field still holds upper case.
				logIn(username.getText().toString().toLowerCase(), password.getText().toString(), numberFromUI);
			}
		});

		countriesSpinner = (Spinner) view.findViewById(R.id.country_spinner);
		// Must come after the spinner lookup, since setupCountriesSpiner sets the adapter on
		// countriesSpinner.
		setupCountriesSpiner(registrationNumber);
		view.findViewById(R.id.sign_up_by_phone_number).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (getActivity() instanceof SignUpActivity) {
					((SignUpActivity) getActivity()).openSignUpByNumberFragment();
				}
			}
		});

		// Without READ_PHONE_STATE, the phone-number route is switched off and the view is also
		// put into the activated state.
		if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
			view.findViewById(R.id.sign_up_by_phone_number).setEnabled(false);
			view.findViewById(R.id.sign_up_by_phone_number).setActivated(true);
		}
		view.findViewById(R.id.login_by_email).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (getActivity() instanceof SignUpActivity) {
					((SignUpActivity) getActivity()).openSignUpByLoginFragment();
				}
			}
		});

		TextView forgotPassword = (TextView) view.findViewById(R.id.sign_up_by_forgot_password);
		// ORs in the underline flag so the existing paint flags stay set.
		forgotPassword.setPaintFlags(forgotPassword.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
		forgotPassword.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String pageToOpen = getString(R.string.login_forgot_pass_link);
				// Opens the page from the login_forgot_pass_link string inside TopUpPopUp, passed
				// under the extra_url key.
				startActivity(new Intent(getActivity(), TopUpPopUp.class).putExtra("extra_url", pageToOpen));
			}
		});
	}

	/**
	 * An empty or null countryIso in the passed number (TextUtils.isEmpty covers both) falls back
	 * to the SIM's country. Otherwise the passed ISO is restored, such as the country chosen on
	 * the username sign-up screen.
	 */
	protected void setupCountriesSpiner(RegistrationNumber registrationNumber) {
		countriesAdapter = new LoginCountryAdapter(getActivity());
		countriesSpinner.setAdapter(countriesAdapter);
		if (TextUtils.isEmpty(registrationNumber.countryIso)) {
			TelephonyManager telephonyManager = (TelephonyManager) getActivity().getSystemService(Context.TELEPHONY_SERVICE);
			String countryIso = telephonyManager.getSimCountryIso();
			setCountryFromIso(countryIso, false);
		} else {
			setCountryFromIso(registrationNumber.countryIso, false);
		}
	}

	protected void setCountryFromIso(String countryIso, boolean smooth) {
		int countryPos = countriesAdapter.findCountryPosByIso(countryIso);
		countriesSpinner.setSelection(countryPos, smooth);
	}

	/**
	 * Dropped silently when the host is not a SignUpActivity.
	 */
	private void logIn(String login, String password, RegistrationNumber registrationNumber) {
		if (getActivity() instanceof SignUpActivity) {
			((SignUpActivity) getActivity()).logIn(login, password, registrationNumber);
		}
	}

	/**
	 * Holds only the chosen country ISO and code, because this screen gathers no phone number.
	 */
	private RegistrationNumber getRegistrationNumber() {
		String countryCode = getChosenCountryCode();
		String countryIso = getChosenCountryIso();
		return new RegistrationNumber(countryIso, countryCode);
	}

	/**
	 * Both getters read the spinner's selected position, so the code and the ISO come from the
	 * same adapter entry.
	 */
	protected String getChosenCountryCode() {
		return countriesAdapter.getCountryCode(countriesSpinner.getSelectedItemPosition());
	}

	protected String getChosenCountryIso() {
		return countriesAdapter.getCountryIso(countriesSpinner.getSelectedItemPosition());
	}
}
