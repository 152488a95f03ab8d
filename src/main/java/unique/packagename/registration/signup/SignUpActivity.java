/*
 * Hosts the sign-up and log-in screens, swapping fragments in one container and passing their
 * requests to two handlers: one for phone-number registration and one for username or email
 * accounts. An intent extra picks the first screen. In the number flow, step one requests an SMS
 * or a call, the reply opens the code screen, and step two sends the code. The activity itself
 * receives the number handler's callbacks, while username results come through an anonymous
 * provider; both mostly close the shared progress dialog and show a toast. Each path that yields
 * an account ends in setUserDataAndGo, which saves the credentials, registers the app account and
 * starts Main.
 */
package unique.packagename.registration.signup;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.StringRes;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.ViewGroup;
import android.widget.Toast;

import unique.packagename.Main;
import unique.packagename.R;
import unique.packagename.VippieApplication;
import unique.packagename.contacts.auth.Authenticator;
import unique.packagename.features.profile.UserProfileProvider;
import unique.packagename.registration.DeviceId;
import unique.packagename.registration.RegistrationDialogProvider;
import unique.packagename.registration.RegistrationDialogProvider.DialogListener;
import unique.packagename.registration.signup.action.ISignUpByNumberStateProvider;
import unique.packagename.registration.signup.action.ISignUpByUsernameStateProvider;
import unique.packagename.registration.signup.action.SignUpByNumberHandler;
import unique.packagename.registration.signup.action.SignUpByUsernameHandler;
import unique.packagename.registration.signup.data.RegistrationNumber;
import unique.packagename.registration.signup.data.RegistrationParameters;
import unique.packagename.registration.signup.fragment.EnterVerificationCodeFragment;
import unique.packagename.registration.signup.fragment.LogInByUsernameFragment;
import unique.packagename.registration.signup.fragment.SignUpByLoginFragment;
import unique.packagename.registration.signup.fragment.SignUpByNumberFragment;
import unique.packagename.registration.signup.fragment.SignUpCodeFragment;
import unique.packagename.settings.SettingsEditor;
import unique.packagename.util.StringUtils;

/**
 * The activity is passed to the number handler as its state provider, so the on... methods below
 * are that handler's callbacks.
 */
public class SignUpActivity extends FragmentActivity implements
		ISignUpByNumberStateProvider {

	private static final String TAG = "FragmentActivity";

	/**
	 * Intent extra read in onCreate and onRequestPermissionsResult. Its int value is one of the
	 * START_ codes below; when the extra is absent, the phone-number screen is used.
	 */
	private static final String EXTRA_START_FRAGMENT = "EXTRA_START_FRAGMENT";

	/**
	 * The start switch only handles these three values, so any other value opens no fragment at
	 * all.
	 */
	private static final int START_PHONE_NUMBER_FRAGMENT = 0;
	private static final int START_EMAIL_OR_USERNAME_FRAGMENT = 1;
	private static final int START_VERIFICATION_CODE_FRAGMENT = 2;

	/**
	 * Set only in onCallbackUsed and never reset. Once true, neverGetCodeCall asks for feedback
	 * instead of offering a callback. It is a plain field, so a recreated activity starts again at
	 * false.
	 */
	private boolean isCallbackUsed = false;

	/**
	 * Fragment most recently committed by openFragment. It begins as a blank Fragment, so it is
	 * never null before the first screen opens.
	 */
	private Fragment currentFragment = new Fragment();

	private SignUpByNumberHandler signUpByNumberHandler;
	private SignUpByUsernameHandler signUpByUsernameHandler;
	/**
	 * Single progress dialog shared by both flows. Null means none is tracked, and only then does
	 * showProgressDialog create one.
	 */
	private ProgressDialog mProgress;
	
	/**
	 * Each factory builds an explicit intent for this activity that carries the start code
	 * onCreate switches on.
	 */
	public static Intent newInstanceSignUpByPhoneNumber(Context context) {
		Intent i = new Intent(context, SignUpActivity.class);
		i.putExtra(EXTRA_START_FRAGMENT, START_PHONE_NUMBER_FRAGMENT);
		return i;
	}

	public static Intent newInstanceSignUpByEmailOrUsername(Context context) {
		Intent i = new Intent(context, SignUpActivity.class);
		i.putExtra(EXTRA_START_FRAGMENT, START_EMAIL_OR_USERNAME_FRAGMENT);
		return i;
	}

	public static Intent newInstanceEnterVerificationCode(Context context) {
		Intent i = new Intent(context, SignUpActivity.class);
		i.putExtra(EXTRA_START_FRAGMENT, START_VERIFICATION_CODE_FRAGMENT);
		return i;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sign_up_activity);

		// Both handlers are always created. The number handler is opened with the device id here
		// only when READ_PHONE_STATE is already granted.
		signUpByNumberHandler = new SignUpByNumberHandler(this, this);
		if (ContextCompat.checkSelfPermission(this,
				android.Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
			signUpByNumberHandler
					.open(DeviceId.generateVippieRegistrationLikeUdidNew(this));
		} 
		// The username handler gets a new anonymous provider that routes its results into this
		// activity's dialogs and toasts.
		signUpByUsernameHandler = new SignUpByUsernameHandler(this,
					createSignUpByUsernameStateProvider());
			
		// A missing extra falls back to the phone-number screen. None of the start screens is put
		// on the back stack, so pressing Back from them leaves the activity.
		switch (getIntent().getIntExtra(EXTRA_START_FRAGMENT,
				START_PHONE_NUMBER_FRAGMENT)) {
		case START_EMAIL_OR_USERNAME_FRAGMENT:
			// Log-in starts with all-empty registration parameters and an all-empty number.
			openFragment(
					LogInByUsernameFragment.newInstance(
							new RegistrationParameters("", "", "", ""),
							new RegistrationNumber("", "")), false);
			return;
		case START_VERIFICATION_CODE_FRAGMENT:
			openFragment(EnterVerificationCodeFragment.newInstance(), false);
			return;
		case START_PHONE_NUMBER_FRAGMENT:
			openFragment(SignUpByNumberFragment.newInstance(), false);
		}

	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
			String permissions[], int[] grantResults) {
		// Only request code 5 is handled; results for any other code are ignored.
		switch (requestCode) {
		case 5: { // permission request code
			// An empty result array (an interrupted request) is treated like a grant, but the number
			// handler is opened only if the permission is held. Any single denied result finishes
			// the activity.
			if (grantResults.length > 0) {

				boolean allGranted = true;
				for (int grantResult : grantResults) {
					if (grantResult != PackageManager.PERMISSION_GRANTED) {
						allGranted = false;
					}
				}

				// On a full grant, the number handler is opened now. The username handler and its
				// provider are built again, replacing the ones from onCreate, and the start screen
				// is opened again through the same switch as in onCreate.
				if (allGranted) {
					signUpByNumberHandler
							.open(DeviceId
									.generateVippieRegistrationLikeUdidNew(this));
					signUpByUsernameHandler = new SignUpByUsernameHandler(
							this, createSignUpByUsernameStateProvider());
					
					switch (getIntent().getIntExtra(EXTRA_START_FRAGMENT,
							START_PHONE_NUMBER_FRAGMENT)) {
					case START_EMAIL_OR_USERNAME_FRAGMENT:
						openFragment(
								LogInByUsernameFragment.newInstance(
										new RegistrationParameters("", "", "",
												""),
										new RegistrationNumber("", "")), false);
						return;
					case START_VERIFICATION_CODE_FRAGMENT:
						openFragment(EnterVerificationCodeFragment.newInstance(),
								false);
						return;
					case START_PHONE_NUMBER_FRAGMENT:
						openFragment(SignUpByNumberFragment.newInstance(), false);
					}
				} else {
					finish();
				}

			} else {
				// This is the same rebuild as the granted branch, except the permission is checked
				// again before opening the number handler.
				if (ContextCompat.checkSelfPermission(this,
						android.Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
					signUpByNumberHandler
							.open(DeviceId
									.generateVippieRegistrationLikeUdidNew(this));
				}
				signUpByUsernameHandler = new SignUpByUsernameHandler(this,
						createSignUpByUsernameStateProvider());
				
				switch (getIntent().getIntExtra(EXTRA_START_FRAGMENT,
						START_PHONE_NUMBER_FRAGMENT)) {
				case START_EMAIL_OR_USERNAME_FRAGMENT:
					openFragment(
							LogInByUsernameFragment.newInstance(
									new RegistrationParameters("", "", "", ""),
									new RegistrationNumber("", "")), false);
					return;
				case START_VERIFICATION_CODE_FRAGMENT:
					openFragment(EnterVerificationCodeFragment.newInstance(),
							false);
					return;
				case START_PHONE_NUMBER_FRAGMENT:
					openFragment(SignUpByNumberFragment.newInstance(), false);
				}
			}
		}
		}
	}

	/**
	 * Replaces whatever R.id.contentFragment holds. Nothing happens once the activity is
	 * finishing, so a callback that arrives during finish commits no transaction. Only
	 * openSignUpCodeFragment asks for the back stack, so Back from the code screen returns to the
	 * screen before it.
	 */
	private void openFragment(Fragment f, boolean backStack) {
		if (!this.isFinishing()) {
			FragmentManager fm = getSupportFragmentManager();
			FragmentTransaction ft = fm.beginTransaction();
			ft.replace(R.id.contentFragment, f);
			if (backStack) {
				ft.addToBackStack(null);
			}
			// commit() is asynchronous: the fragment is attached later on the main thread, even
			// though currentFragment is updated right away.
			ft.commit();
			currentFragment = f;
		}
	}

	public void openSignUpByNumberFragment() {
		openFragment(SignUpByNumberFragment.newInstance(), false);
	}

	/**
	 * Reopens the log-in screen with the caller's parameters and number; the
	 * activation-in-progress dialog uses it this way.
	 */
	public void openLogInByUsernameFragment(final RegistrationParameters registrationParameters,
			RegistrationNumber registrationNumber) {
		openFragment(
				LogInByUsernameFragment.newInstance(registrationParameters, registrationNumber),
				false);
	}

	public void openSignUpByLoginFragment() {
		openFragment(SignUpByLoginFragment.newInstance(), false);
	}

	/**
	 * This is the only screen change added to the back stack. onSmsState and onSmsPending call it
	 * once step one has answered.
	 */
	public void openSignUpCodeFragment(RegistrationNumber registrationNumber) {
		openFragment(SignUpCodeFragment.newInstance(registrationNumber), true);
	}

	/**
	 * Step two of number registration shows the progress dialog, then hands the entered code to
	 * the handler. onRedistrationStepTwoResponse or one of the error callbacks closes the dialog
	 * again.
	 */
	public void sendCode(RegistrationNumber registrationNumber,
			String optionalCode) {
		showProgressDialog(R.string.profile_progress_title, R.string.please_wait);
		signUpByNumberHandler.registerStepTwo(registrationNumber,
				optionalCode, false);
	}

	/**
	 * Runs step one with the marker "-2" when the user accepts the callback offer. Unlike
	 * fireSendSms, it shows no progress dialog first.
	 */
	public void registrationCall(RegistrationNumber registrationNumber) {
		signUpByNumberHandler.registerStepOne(registrationNumber, "-2", false);
	}

	/**
	 * Runs step one with the marker "-1" after showing progress. onSmsState or onSmsPending then
	 * closes the dialog and opens the code screen.
	 */
	public void fireSendSms(RegistrationNumber registrationNumber) {
		showProgressDialog(R.string.profile_progress_title, R.string.please_wait);
		signUpByNumberHandler.registerStepOne(registrationNumber, "-1", false);
	}
	
	/**
	 * Passes the MSISDN string to the number handler unchanged and returns its answer.
	 */
	public boolean wasSmsSent(String msisdn) {
		return signUpByNumberHandler.wasSmsSent(msisdn);
	}
	
	/**
	 * Creates a dialog only when none is tracked. A second call while one is tracked keeps the
	 * first title and message; for example, onStart's logging-in text does not appear if
	 * sendCode's dialog is still tracked.
	 */
	public void showProgressDialog(@StringRes int title, @StringRes int message) {
		if (mProgress == null) {
			mProgress = ProgressDialog
					.show(this, getText(title), getText(message));
		}
	}

	/**
	 * Dismisses the dialog and clears the field only if it is showing and the activity is not
	 * finishing. Otherwise the field stays set, and showProgressDialog then creates nothing.
	 */
	protected void cancelProgressDialog() {
		if (mProgress != null) {
			if (mProgress.isShowing() && !this.isFinishing()) {
				mProgress.dismiss();
				mProgress = null;
			}
		}
	}

	/**
	 * The first request offers a callback to the number. Once onCallbackUsed has run, the user is
	 * asked to send feedback instead.
	 */
	public void neverGetCodeCall(final RegistrationNumber registrationNumber) {
		if (!isCallbackUsed) {
			showCallbackAskDialog(registrationNumber);
		} else {
			showFeedbackSendDialog(registrationNumber);
		}
	}

	/**
	 * The positive button runs registrationCall and cancels the dialog; the negative button adds
	 * no action of its own.
	 */
	protected void showCallbackAskDialog(
			final RegistrationNumber registrationNumber) {
		Dialog callbackDialog = RegistrationDialogProvider
				.getCallbackStartDialog(this,
						prepareSmsAskNumber(registrationNumber),
						new DialogListener() {

							@Override
							public void onPositive(
									DialogInterface dialogInterface, Object... o) {
								registrationCall(registrationNumber);
								dialogInterface.cancel();
							}

							@Override
							public void onNegative(
									DialogInterface dialogInterface) {

							}
						}).show();

		// The window is resized after show() so it spans the full screen width with its height
		// fitted to the content.
		callbackDialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
	}

	/**
	 * Formats the number as a plus sign, the country code, a space and the raw number; for
	 * example, code "1" and raw "5550100" give "+1 5550100".
	 */
	public String prepareSmsAskNumber(RegistrationNumber registrationNumber) {
		return "+" + registrationNumber.countryCode + " "
				+ registrationNumber.rawNumber;
	}

	private void showFeedbackSendDialog(
			final RegistrationNumber registrationNumber) {
		final Dialog feedbackDialog = RegistrationDialogProvider
				.getFeedbackDialog(this, new DialogListener() {

					@Override
					public void onPositive(DialogInterface dialogInterface,
							Object... o) {
						// The feedback dialog must pass the typed comment as the first extra
						// argument. An empty argument array would throw here.
						String comment = (String) o[0];
						sendNeverGot(registrationNumber, comment);
						dialogInterface.cancel();
					}

					@Override
					public void onNegative(DialogInterface dialogInterface) {
					}
				}).show();
		feedbackDialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
	}

	private void sendNeverGot(RegistrationNumber registrationNumber, String comment) {
		// The handler takes the comment first and the number second, the reverse of this method's
		// parameters.
		signUpByNumberHandler.sendNeverGot(comment, registrationNumber);
	}


	@Override
	public void onDestroy() {
		// The number handler is created in onCreate.
		if (signUpByNumberHandler != null) {
			// close runs even when open was never called because the permission was missing at
			// creation.
			signUpByNumberHandler.close();
		}
		super.onDestroy();
	}

	/**
	 * Every number callback except onCallbackUsed posts its work through runOnUiThread, because it
	 * touches dialogs, toasts or fragments. Most of them close the progress dialog first.
	 */
	@Override
	public void onRegistrationStepOneResponse() {
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				cancelProgressDialog();
			}
		});
	}

	@Override
	public void onRedistrationStepTwoResponse() {
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				cancelProgressDialog();
			}
		});
	}

	/**
	 * An existing account is handled like a successful activation. The empty vippieId makes
	 * setUserDataAndGo use the prepared number as the display name.
	 */
	@Override
	public void onAccountAlreadyExists(final String login,
			final String password, final RegistrationNumber registrationNumber) {
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				cancelProgressDialog();
				setUserDataAndGo(login, password, "",
						registrationNumber);
			}
		});
	}

	@Override
	public void onBadlyDeactivatedAccount() {
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				cancelProgressDialog();
				Toast.makeText(SignUpActivity.this,
						"Badly deactivated account error", Toast.LENGTH_LONG)
						.show();
			}
		});
	}

	@Override
	public void onApiErrorSmsSentError() {
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				cancelProgressDialog();
				Toast.makeText(SignUpActivity.this,
						R.string.registration_try_in_hour, Toast.LENGTH_LONG)
						.show();
			}
		});
	}

	@Override
	public void onWrongNumberSmsSentError() {
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				cancelProgressDialog();
				Toast.makeText(SignUpActivity.this,
						R.string.registration_wrong_number, Toast.LENGTH_LONG)
						.show();
			}
		});
	}

	/**
	 * Like seServerInternalError, onUnknownError, onNoAccountForNumber and
	 * onAccountActivationError, this only closes the progress dialog, with no message and no use
	 * of the number.
	 */
	@Override
	public void onBlacklistedNumberSmsSentError(
			RegistrationNumber registrationNumber) {
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				cancelProgressDialog();
			}
		});
	}

	@Override
	public void onConnectionError() {
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				cancelProgressDialog();
				Toast.makeText(
						SignUpActivity.this,
						getText(R.string.registration_problem_with_internet_connection),
						Toast.LENGTH_LONG).show();
			}
		});
	}

	@Override
	public void seServerInternalError() {
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				cancelProgressDialog();
			}
		});
	}

	@Override
	public void onUnknownError() {
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				cancelProgressDialog();
			}
		});
	}

	@Override
	public void onNoAccountForNumber(RegistrationNumber registrationNumber) {
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				cancelProgressDialog();
			}
		});
	}

	@Override
	public void onTooManySmsRequests(RegistrationNumber registrationNumber) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				cancelProgressDialog();
				Toast.makeText(
						SignUpActivity.this,
						getText(R.string.registration_too_many_sms_request_from_the_same_device),
						Toast.LENGTH_LONG).show();
			}
		});
	}

	@Override
	public void onWrongAuthorizationCode() {
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				cancelProgressDialog();
				Toast.makeText(
						SignUpActivity.this,
						getText(R.string.registration_wrong_authorisation_code),
						Toast.LENGTH_LONG).show();
			}
		});
	}

	@Override
	public void onTooManyAuthorizationAttempts() {
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				cancelProgressDialog();
				Toast.makeText(
						SignUpActivity.this,
						getText(R.string.registration_too_many_authorisation_attempts),
						Toast.LENGTH_LONG).show();
			}
		});
	}

	/**
	 * Whatever hasCredit holds, the code-entry screen opens with this number, exactly as
	 * onSmsPending does.
	 */
	@Override
	public void onSmsState(final Boolean hasCredit,
			final RegistrationNumber registrationNumber) {
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				cancelProgressDialog();
				openSignUpCodeFragment(registrationNumber);
			}
		});
	}

	@Override
	public void onSmsPending(final RegistrationNumber registrationNumber) {
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				cancelProgressDialog();
				openSignUpCodeFragment(registrationNumber);
			}

		});
	}

	@Override
	public void onAccountActivated(final String login, final String password,
			final RegistrationNumber registrationNumber) {
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				cancelProgressDialog();
				setUserDataAndGo(login, password, "",
						registrationNumber);
			}

		});
	}

	/**
	 * Works on the dialogs directly instead of through runOnUiThread, so it must be called on the
	 * UI thread. Setting isCallbackUsed switches neverGetCodeCall to the feedback dialog for the
	 * rest of this activity's life.
	 */
	@Override
	public void onCallbackUsed(RegistrationNumber registrationNumber) {
		cancelProgressDialog();
		isCallbackUsed = true;
		showFeedbackSendDialog(registrationNumber);
	}

	/**
	 * Only a toast is shown here; the progress dialog is not touched.
	 */
	@Override
	public void onFeedbackSent(final boolean sent) {
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				if (sent) {
					Toast.makeText(
							SignUpActivity.this,
							getText(R.string.registration_we_will_get),
							Toast.LENGTH_LONG).show();
				} else {
					Toast.makeText(
							SignUpActivity.this,
							getText(R.string.registration_we_will_get_error),
							Toast.LENGTH_LONG).show();
				}
			}
		});
	}

	@Override
	public void onCallbackStarted() {
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				cancelProgressDialog();
				Toast.makeText(
						SignUpActivity.this,
						getText(R.string.registration_callback_started),
						Toast.LENGTH_LONG).show();
			}
		});
	}

	@Override
	public void onAccountActivationError() {
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				cancelProgressDialog();
			}
		});
	}

	@Override
	public void onAlreadyExistNumberError() {
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				cancelProgressDialog();
				Toast.makeText(
						SignUpActivity.this,
						getText(R.string.registration_already_exist_number),
						Toast.LENGTH_LONG).show();
			}
		});
	}

	@Override
	public void onAlreadyAssignedNumberError() {
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				cancelProgressDialog();
				Toast.makeText(
						SignUpActivity.this,
						getText(R.string.registration_already_assigned_number),
						Toast.LENGTH_LONG).show();
			}
		});
	}

	/**
	 * Persists the account and leaves sign-up. The vippieId only decides which display name is
	 * stored.
	 */
	protected void setUserDataAndGo(String login, String password,
			String vippieId, RegistrationNumber registrationNumber) {
		// An empty vippieId falls back to the prepared number. For example, "" with preparedNumber
		// "15550100" stores "15550100" as the display name.
		if (StringUtils.isNullOrEmpty(vippieId))
			vippieId = registrationNumber.preparedNumber;
		SettingsEditor settingsEditor = VippieApplication.getSettings()
				.getEditor();
		settingsEditor.get("settings_key_user_name").setValue(login);
		settingsEditor.get("settings_key_password").setValue(
				password);
		settingsEditor.get("settings_key_country_code").setValue(
				registrationNumber.countryCode);
		settingsEditor.get("settings_key_country_iso").setValue(
				registrationNumber.countryIso);
		settingsEditor.get("settings_key_registration_username")
				.setValue(registrationNumber.preparedNumber);

		// The display name falls back to the login only when the prepared number was empty as
		// well; TextUtils.isEmpty also treats null as empty.
		if (TextUtils.isEmpty(vippieId)) {
			settingsEditor.get("settings_key_display_name")
					.setValue(login);
		} else {
			settingsEditor.get("settings_key_display_name")
					.setValue(vippieId);
		}
		// All settings are committed together before the profile login and the app account are
		// written.
		settingsEditor.commit();
		UserProfileProvider.getMyProfile().edit()
				.setLogin(login)
				.commit();
		// The password is passed for both of the last two arguments.
		Authenticator.registerAppAccount(this, login, password,
				password);
		Intent i = new Intent(this, Main.class);
		i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(i);
		// finishAffinity finishes this activity and the activities below it in the task that share
		// its affinity, after Main has been started with CLEAR_TOP.
		ActivityCompat.finishAffinity(this);
	}

	/**
	 * Username actions go to the username handler, which reports back through the provider built
	 * by createSignUpByUsernameStateProvider.
	 */
	public void register(RegistrationParameters registrationParameters,
			RegistrationNumber registrationNumber) {
		signUpByUsernameHandler.register(registrationParameters, registrationNumber);
	}

	public void logIn(String username, String password,
			RegistrationNumber registrationNumber) {
		signUpByUsernameHandler.loginWithVippieIdFP(this, username, password, registrationNumber);
	}

	/**
	 * Each call builds a new provider. onStart opens the logging-in progress dialog, and onEnd,
	 * like most error callbacks, closes it.
	 */
	private ISignUpByUsernameStateProvider createSignUpByUsernameStateProvider() {
		return new ISignUpByUsernameStateProvider() {

			// onWrongUserPass, onUsedVippieId and onUsedEmail show a toast but do not close the
			// progress dialog.
			@Override
			public void onWrongUserPass() {
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						Toast.makeText(
								SignUpActivity.this,
								getText(R.string.registration_wrong_user_pass),
								Toast.LENGTH_LONG).show();
					}
				});
			}

			@Override
			public void onWrongEmail(String email) {
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						cancelProgressDialog();
						Toast.makeText(
								SignUpActivity.this,
								getText(R.string.registration_incorrect_email),
								Toast.LENGTH_LONG).show();
					}
				});
			}

			// Shows the activation-in-progress dialog, whose positive button reopens log-in with
			// these same parameters and number.
			@Override
			public void onWaitingForActivation(
					RegistrationParameters registrationParameters,
					RegistrationNumber registrationNumber) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						showAccountActivationInProgress(registrationParameters,
								registrationNumber);
					}
				});
			}

			@Override
			public void onUsedVippieId(String vippieId) {
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						// The used-id message is formatted with the app name as its only argument.
						String message = getString(
								R.string.registration_used_vippie_id,
								getString(R.string.app_name));
						Toast.makeText(SignUpActivity.this, message,
								Toast.LENGTH_LONG).show();
					}
				});
			}

			@Override
			public void onUsedEmail(String email) {
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						Toast.makeText(
								SignUpActivity.this,
								getText(R.string.registration_used_email),
								Toast.LENGTH_LONG).show();
					}
				});
			}

			// There is no reaction here: no toast, and the dialog is left as it is.
			@Override
			public void onTooManyDevices() {
			}

			@Override
			public void onNotActivated() {
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						cancelProgressDialog();
						Toast.makeText(
								SignUpActivity.this,
								getText(R.string.registration_not_activated),
								Toast.LENGTH_LONG).show();
					}
				});
			}

			@Override
			public void onEnd() {
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						cancelProgressDialog();
					}
				});
			}

			@Override
			public void onConnectionError() {
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						cancelProgressDialog();
						Toast.makeText(
								SignUpActivity.this,
								getText(R.string.registration_problem_with_internet_connection),
								Toast.LENGTH_LONG).show();
					}
				});
			}

			@Override
			public void onBadlyDeactivatedAccount() {
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						cancelProgressDialog();
					}
				});
			}

			@Override
			public void seServerInternalError() {
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						cancelProgressDialog();
					}
				});
			}

			@Override
			public void onUnknownError() {
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						cancelProgressDialog();
					}
				});
			}

			// Shows the activated-account toast, then saves the data and moves on. The given
			// vippieId becomes the display name unless it is empty.
			@Override
			public void onAccount(final String login, final String password,
					final String vippieId,
					final RegistrationNumber registrationNumber) {
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						Toast.makeText(
								SignUpActivity.this,
								getText(R.string.registration_activated_account),
								Toast.LENGTH_LONG).show();
						setUserDataAndGo(login,
								password, vippieId, registrationNumber);
					}
				});
			}

			@Override
			public void onStart() {
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						showProgressDialog(R.string.profile_progress_title,
								R.string.registration_loging_in);
					}
				});
			}


		};
	}

	/**
	 * Both buttons dismiss the dialog, but only the positive one returns to the log-in screen. The
	 * window is widened after show() in the same way as the other dialogs.
	 */
	protected void showAccountActivationInProgress(
			final RegistrationParameters registrationParameters,
			final RegistrationNumber registrationNumber) {
		Dialog dialog = RegistrationDialogProvider
				.getAccountActivationInProgressDialog(this,
						new DialogListener() {

							@Override
							public void onPositive(
									DialogInterface dialogInterface, Object... o) {
								openLogInByUsernameFragment(
										registrationParameters,
										registrationNumber);
								dialogInterface.dismiss();
							}

							@Override
							public void onNegative(
									DialogInterface dialogInterface) {	
								dialogInterface.dismiss();
							}
						}).show();
		dialog.getWindow()
				.setLayout(ViewGroup.LayoutParams.MATCH_PARENT,
						ViewGroup.LayoutParams.WRAP_CONTENT);
	}
}
