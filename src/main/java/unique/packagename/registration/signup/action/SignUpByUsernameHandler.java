/*
 * Builds the user-name sign-up and log-in requests on SignUpAction and turns each answer's
 * "status" into one listener call. onStart runs on the caller's thread before the request is
 * queued. onEnd runs first on the UI thread for every answer and every failure, so a screen can
 * show progress between the two. Both requests share onAccountStatus for the statuses that hand
 * back an account.
 */
package unique.packagename.registration.signup.action;

import android.content.Context;

import org.json.JSONObject;

import unique.packagename.registration.signup.data.RegistrationNumber;
import unique.packagename.registration.signup.data.RegistrationParameters;

/**
 * Sign-up with a user name, password and e-mail, and log-in with a user name and password,
 * against the web server. The state provider hears onStart, then onEnd, then the outcome.
 */
public class SignUpByUsernameHandler extends SignUpAction {

	static final String SIGN_UP_LINK = "/signup.ashx";
	static final String LOGIN_LINK = "/login.ashx";

	private final ISignUpByUsernameStateProvider mListener;

	public SignUpByUsernameHandler(Context context, ISignUpByUsernameStateProvider listener) {
		mListener = listener;
	}

	public void register(final RegistrationParameters parameters, final RegistrationNumber registrationNumber) {
		// Called synchronously, so it runs before any answer or failure of this request.
		mListener.onStart();
		// Sends the user name as l, the password as p, the e-mail as e, plus the number's iso and
		// cc.
		post(SIGN_UP_LINK, new Answer() {
			@Override
			public void onAnswer(JSONObject answer) {
				// Every answer calls onEnd before its outcome, pairing with onStart.
				mListener.onEnd();
				String status = answer.optString("status");
				if ("used_login".equals(status)) {
					mListener.onUsedVippieId(parameters.user);
				} else if ("used_email".equals(status)) {
					mListener.onUsedEmail(parameters.email);
				} else if ("wrong_email".equals(status)) {
					mListener.onWrongEmail(parameters.email);
				} else if ("waiting_for_activation".equals(status)) {
					mListener.onWaitingForActivation(parameters, registrationNumber);
				} else {
					onAccountStatus(answer, status, registrationNumber);
				}
			}
		}, "l", parameters.user, "p", parameters.password, "e", parameters.email, "iso",
				registrationNumber.countryIso, "cc", registrationNumber.countryCode);
	}

	public void loginWithVippieIdFP(Context context, String username, String password,
			final RegistrationNumber registrationNumber) {
		mListener.onStart();
		// Only l and p are sent; registrationNumber is only handed on to onAccount.
		post(LOGIN_LINK, new Answer() {
			@Override
			public void onAnswer(JSONObject answer) {
				mListener.onEnd();
				String status = answer.optString("status");
				if ("wrong_user_pass".equals(status)) {
					mListener.onWrongUserPass();
				} else if ("not_activated".equals(status)) {
					mListener.onNotActivated();
				} else if ("too_many_devices".equals(status)) {
					mListener.onTooManyDevices();
				} else {
					onAccountStatus(answer, status, registrationNumber);
				}
			}
		}, "l", username, "p", password);
	}

	private void onAccountStatus(JSONObject answer, String status, RegistrationNumber registrationNumber) {
		if ("account".equals(status)) {
			// Credentials and vippieId come from the answer; missing ones read as "".
			mListener.onAccount(answer.optString("login"), answer.optString("password"),
					answer.optString("vippieId"), registrationNumber);
		} else if ("deactivated".equals(status)) {
			mListener.onBadlyDeactivatedAccount();
		} else {
			// Covers any other status, including a missing one.
			mListener.onUnknownError();
		}
	}

	@Override
	protected void onConnectionError() {
		// Failures end the progress too: onEnd comes before the error, as it does with answers.
		mListener.onEnd();
		mListener.onConnectionError();
	}

	@Override
	protected void onServerError() {
		mListener.onEnd();
		mListener.seServerInternalError();
	}

	@Override
	protected void onUnknownError() {
		mListener.onEnd();
		mListener.onUnknownError();
	}
}
