/*
 * Runs the username sign-up form: username, password, password confirmation, e-mail and country.
 * Each text field checks itself when it loses focus and shows an inline error. The continue button
 * reruns all checks through getRegistrationParams(true), which toasts the first failure and
 * records the outcome with setValidity; register then hands the data to the hosting
 * SignUpActivity. Usernames are kept in lower case as typed, with cursor position preserved. Other
 * links ask SignUpActivity to open the phone-number sign-up or the username login screen, and the
 * login screen receives the entered fields and the chosen country without validation.
 */
package unique.packagename.registration.signup.fragment;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnFocusChangeListener;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import unique.packagename.R;
import unique.packagename.features.recharge.TopUpPopUp;
import unique.packagename.registration.signup.LoginCountryAdapter;
import unique.packagename.registration.signup.SignUpActivity;
import unique.packagename.registration.signup.data.RegistrationNumber;
import unique.packagename.registration.signup.data.RegistrationParameters;
import unique.packagename.util.EmailValidator;
import unique.packagename.util.VippieUserUtil;

public class SignUpByLoginFragment extends Fragment {
	private static final String TAG = "SignUpByLoginFragment";

	private EditText username;

	private EditText password;

	private EditText confirmPassword;

	private EditText email;

	private Spinner countriesSpinner;

	private LoginCountryAdapter countriesAdapter;


	public static SignUpByLoginFragment newInstance() {
		return new SignUpByLoginFragment();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.sign_up_by_username_fragment, container, false);
	}

	@Override
	public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		email = (EditText) view.findViewById(R.id.email);
		username = (EditText) view.findViewById(R.id.username);

		// Keeps the username in lower case as typed. setText with the lowered text re-enters the
		// watcher with changeCase set; that skips recording the cursor in onTextChanged and
		// restores the saved position in afterTextChanged, because setText moves the cursor.
		username.addTextChangedListener(new TextWatcher() {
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

				// Breaks at the first upper-case letter, so one rewrite lowers the whole text. The
				// pass after the rewrite finds nothing to change, which stops the recursion.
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
		confirmPassword = (EditText) view.findViewById(R.id.confirm_password);
		// Must run after all four fields are looked up, since it attaches a listener to each of
		// them.
		setupInputFieldsListeners();
		view.findViewById(R.id.button_continue).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Only getRegistrationParams(true) sets validity, so isValid is read after that
				// pass, which toasts on failure.
				RegistrationParameters registrationParameters = getRegistrationParams(true);
				RegistrationNumber registrationNumber = getRegistrationNumber();
				if (registrationParameters.isValid) {
					register(registrationParameters, registrationNumber);
				}
			}
		});
		TextView signUpPhone = (TextView) view.findViewById(R.id.sign_up_by_phone_number);
		signUpPhone.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (getActivity() instanceof SignUpActivity) {
					((SignUpActivity) getActivity()).openSignUpByNumberFragment();
				}
			}
		});

		if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
			signUpPhone.setEnabled(false);
			signUpPhone.setActivated(true);
		}
		view.findViewById(R.id.login_by_email).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Passes the fields without validation, so the login screen is prefilled with
				// whatever was typed, including an invalid username or password.
				if (getActivity() instanceof SignUpActivity) {
					((SignUpActivity) getActivity()).openLogInByUsernameFragment(getRegistrationParams(false), getRegistrationNumber());
				}
			}
		});

		countriesSpinner = (Spinner) view.findViewById(R.id.country_spinner);
		// The spinner is set up last; the click handlers only reach it later, when they run.
		setupCountriesSpiner();
	}

	/**
	 * Always starts from the SIM's country; unlike the login screen, no earlier choice is
	 * restored.
	 */
	protected void setupCountriesSpiner() {
		countriesAdapter = new LoginCountryAdapter(getActivity());
		countriesSpinner.setAdapter(countriesAdapter);
		TelephonyManager telephonyManager = (TelephonyManager) getActivity().getSystemService(Context.TELEPHONY_SERVICE);

		String countryIso = telephonyManager.getSimCountryIso();
			setCountryFromIso(countryIso, false);
	}

	protected void setCountryFromIso(String countryIso, boolean smooth) {
		int countryPos = countriesAdapter.findCountryPosByIso(countryIso);
		countriesSpinner.setSelection(countryPos, smooth);
	}

	private void setupInputFieldsListeners() {
		 username.setOnFocusChangeListener(new OnFocusChangeListener() {
			 @Override
			 public void onFocusChange(View v, boolean hasFocus) {
				 // Checks run only on focus loss, and each one either sets its message or clears
				 // the error with null.
				 if (!hasFocus) {
					 // The result is a string resource id. set_username_msg_username_correct marks
					 // a valid name; any other id names the problem and is formatted with the app
					 // name.
					 int usernameValidity = isVippieIdValid(getRegistrationParams(false).user);
					 boolean isUsernameValid = usernameValidity == R.string.set_username_msg_username_correct;
					 if (!isUsernameValid) {
						 String errorToShow = getValidityStringFormated(usernameValidity);
						 username.setError(errorToShow);
					 } else {
						 username.setError(null);
					 }
				 }
			 }
		 });
		password.setOnFocusChangeListener(new OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (!hasFocus) {
					RegistrationParameters registrationParameters = getRegistrationParams(false);
					if (!isValidPassword(registrationParameters.password, false)) {
						password.setError(getString(R.string.registration_password_bad));
					} else {
						password.setError(null);
					}
				}
			}
		});
		confirmPassword.setOnFocusChangeListener(new OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (!hasFocus) {
					RegistrationParameters registrationParameters = getRegistrationParams(false);
					// Compares against the current password, so a password edited after confirming
					// is caught only when the confirmation field loses focus again or on submit.
					if (!arePasswordsMatching(registrationParameters.password, registrationParameters.passwordConf)) {
						confirmPassword.setError(getString(R.string.registration_password_not_match));
					} else {
						confirmPassword.setError(null);
					}
				}
			}
		});
		email.setOnFocusChangeListener(new OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (!hasFocus) {
					RegistrationParameters registrationParameters = getRegistrationParams(false);
					if (!isValidEmail(registrationParameters.email)) {
						email.setError(getString(R.string.registration_invalid_email));
					} else {
						email.setError(null);
					}
				}
			}
		});
	}

	/**
	 * Reads all four fields as typed. With showError false the validity is never set, so callers
	 * passing false use only the values and not isValid.
	 */
	private RegistrationParameters getRegistrationParams(boolean showError) {
		String user = username.getText().toString();
		String passwd = password.getText().toString();
		String passwdConf = confirmPassword.getText().toString();
		String orgEmail = email.getText().toString();
		RegistrationParameters result = new RegistrationParameters(user, passwd, passwdConf, orgEmail);
		if (showError) {
			result.setValidity(areRegistrationParamsValid(result, true));
		}
		return result;
	}

	private RegistrationNumber getRegistrationNumber() {
		String countryCode = getChosenCountryCode();
		String countryIso = getChosenCountryIso();
		return new RegistrationNumber(countryIso, countryCode);
	}


	protected String getChosenCountryCode() {
		return countriesAdapter.getCountryCode(countriesSpinner.getSelectedItemPosition());
	}

	protected String getChosenCountryIso() {
		return countriesAdapter.getCountryIso(countriesSpinner.getSelectedItemPosition());
	}

	/**
	 * @return true if all parameters are valid; with showError a toast is shown for the first invalid one
	 */
	protected boolean areRegistrationParamsValid(RegistrationParameters params, boolean showError) {
		// && short-circuits, so checking stops at the first failure and at most one toast is
		// shown. For example, a valid user with a bad password toasts the password message and
		// never checks the match or the e-mail.
		return isValidUser(params.user, showError) &&
				isValidPassword(params.password, showError) &&
				arePasswordsMatching(params.password, params.passwordConf, showError) &&
				isValidEmail(params.email, showError);
	}
	
	private boolean isValidUser(String userToCheck, boolean showError) {
		int errorId = isVippieIdValid(userToCheck);
		boolean isUserValid = errorId == R.string.set_username_msg_username_correct;
		if (isUserValid) {
			return true;
		} else {
			if (showError) {
				showInvalidToast(getValidityStringFormated(errorId));
			}
			return false;
		}
	}

	/**
	 * @param user to check
	 * @return id of the string resource describing the validity of the user
	 */
	public static int isVippieIdValid(String user) {
		// Returns a string resource id rather than a boolean; callers compare it with
		// set_username_msg_username_correct.
		return VippieUserUtil.isVippieIdValidWithExplain(user);
	}

	protected String getValidityStringFormated(int stringId) {
		// The app name is passed twice to fill up to two format placeholders. Java's formatter
		// ignores arguments beyond a message's placeholders.
		CharSequence appName = getString(R.string.app_name);
		return getString(stringId, appName, appName);
	}

	private boolean isValidPassword(String passwd, boolean showError) {
		boolean isPassGood = VippieUserUtil.isValidPassword(passwd);
		if (isPassGood) {
			return true;
		} else {
			if (showError) {
				showInvalidToast(getString(R.string.registration_password_bad));
			}
			return false;
		}
	}

	private void showInvalidToast(String text) {
		Toast.makeText(getActivity(), text, Toast.LENGTH_LONG).show();
	}

	/**
	 * Overloads with showError wrap the plain checks used by the focus listeners and add a toast
	 * on failure.
	 */
	private boolean arePasswordsMatching (String password, String passwordConf, boolean showError) {
		boolean arePasswordsMatching = arePasswordsMatching(password, passwordConf);
		if (arePasswordsMatching) {
			return true;
		} else {
			if (showError) {
				showInvalidToast(getString(R.string.registration_password_not_match));
			}
			return false;
		}
	}

	private boolean arePasswordsMatching(String password, String passwordConf) {
		// Exact, case-sensitive comparison. Both strings come from getText().toString(), so
		// neither is null.
		return password.equals(passwordConf);
	}

	private boolean isValidEmail(String emailAdress) {
		return EmailValidator.isValidEmail(emailAdress);
	}

	private boolean isValidEmail(String emailAdress, boolean showError) {
		boolean isEmailValid = isValidEmail(emailAdress);
		if (isEmailValid) {
			return true;
		} else {
			if (showError) {
				showInvalidToast(getString(R.string.registration_invalid_email));
			}
			return false;
		}
	}

	private void register(RegistrationParameters registrationParameters, RegistrationNumber registrationNumber) {
		// Does nothing when the host is not a SignUpActivity.
		if (getActivity() instanceof SignUpActivity) {
			((SignUpActivity) getActivity()).register(registrationParameters, registrationNumber);
		}
	}

	/**
	 * Opens the dialer_eula page in TopUpPopUp under the extra_url key; openPrivacyPolicyWebView
	 * does the same with dialer_privacy.
	 */
	protected void openLegalWebView() {
		String pageToOpen = getString(R.string.dialer_eula);
		startActivity(new Intent(getActivity(), TopUpPopUp.class).putExtra("extra_url", pageToOpen));
	}

	protected void openPrivacyPolicyWebView() {
		String pageToOpen = getString(R.string.dialer_privacy);
		startActivity(new Intent(getActivity(), TopUpPopUp.class).putExtra("extra_url", pageToOpen));
	}
}
