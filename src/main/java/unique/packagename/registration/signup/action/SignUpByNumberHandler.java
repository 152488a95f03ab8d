/*
 * Builds the number sign-up requests on SignUpAction: step one posts the number and delivery mode,
 * step two the received code, and "never got" the user's comment. Each request carries the device
 * id given to open. Each answer's "status" is matched first against the step's own statuses, then
 * against the common ones in onCommonStatus, and anything unmatched ends in onUnknownError. The
 * handler also remembers which national numbers had a code sent by SMS, for wasSmsSent. close
 * drops unsent requests.
 */
package unique.packagename.registration.signup.action;

import android.content.Context;

import org.json.JSONObject;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import unique.packagename.registration.signup.data.RegistrationNumber;

/**
 * Sign-up by phone number against the web server. Step one asks the server to send a code to the
 * number, by SMS or by calling it; step two sends the code back and gets the account's login and
 * password. Every answer goes to the state provider.
 */
public class SignUpByNumberHandler extends SignUpAction {

	static final String REGISTER_LINK = "/register.ashx";
	static final String ACTIVATE_LINK = "/activate.ashx";
	static final String NEVER_GOT_LINK = "/nevergot.ashx";

	private final ISignUpByNumberStateProvider mListener;
	/** national numbers a code was sent to by SMS */
	private final Set<String> mSmsSent = Collections.synchronizedSet(new HashSet<String>());
	private String mUdid;

	public SignUpByNumberHandler(Context context, ISignUpByNumberStateProvider listener) {
		mListener = listener;
	}

	/** udid: the device's id, sent with each step. */
	public void open(String udid) {
		// Must come before the steps; until then udid is null and goes out as "".
		mUdid = udid;
	}

	public void close() {
		shutdown();
	}

	/**
	 * mode: "-1" sends the code by SMS, "-2" by a call. The flag is the callers' and means nothing to the server.
	 */
	public void registerStepOne(final RegistrationNumber registrationNumber, final String mode, boolean flag) {
		// Sends udid, iso, cc, n (the national part) and mode. For 600123456 in Poland by SMS that
		// is iso=PL, cc=48, n=600123456, mode=-1.
		post(REGISTER_LINK, new Answer() {
			@Override
			public void onAnswer(JSONObject answer) {
				// Called for every parsed answer, before the outcome; connection, server and
				// unknown errors skip it.
				mListener.onRegistrationStepOneResponse();
				String status = answer.optString("status");
				if ("sms_sent".equals(status) || "sms_pending".equals(status)) {
					// Both statuses mean a code is on its way by SMS, so wasSmsSent answers true
					// for this number afterwards.
					mSmsSent.add(registrationNumber.rawNumber);
				}
				if ("sms_sent".equals(status)) {
					// A missing "credit" field reads as false.
					mListener.onSmsState(answer.optBoolean("credit"), registrationNumber);
				} else if ("sms_pending".equals(status)) {
					mListener.onSmsPending(registrationNumber);
				} else if ("callback_started".equals(status)) {
					mListener.onCallbackStarted();
				} else if ("callback_used".equals(status)) {
					mListener.onCallbackUsed(registrationNumber);
				} else if ("account_exists".equals(status)) {
					// Missing fields come through as "".
					mListener.onAccountAlreadyExists(answer.optString("login"), answer.optString("password"),
							registrationNumber);
				} else if ("no_account".equals(status)) {
					mListener.onNoAccountForNumber(registrationNumber);
				} else if ("too_many_sms".equals(status)) {
					mListener.onTooManySmsRequests(registrationNumber);
				} else if ("blacklisted".equals(status)) {
					mListener.onBlacklistedNumberSmsSentError(registrationNumber);
				} else {
					onCommonStatus(status);
				}
			}
		}, "udid", mUdid, "iso", registrationNumber.countryIso, "cc", registrationNumber.countryCode,
				"n", registrationNumber.rawNumber, "mode", mode);
	}

	/** The flag is the callers' and means nothing to the server. */
	public void registerStepTwo(final RegistrationNumber registrationNumber, String code, boolean flag) {
		post(ACTIVATE_LINK, new Answer() {
			@Override
			public void onAnswer(JSONObject answer) {
				// As in step one, every parsed answer triggers this first, then the outcome call.
				mListener.onRedistrationStepTwoResponse();
				String status = answer.optString("status");
				if ("activated".equals(status)) {
					// Login and password are read only for "activated"; missing fields read as "".
					mListener.onAccountActivated(answer.optString("login"), answer.optString("password"),
							registrationNumber);
				} else if ("wrong_code".equals(status)) {
					mListener.onWrongAuthorizationCode();
				} else if ("too_many_attempts".equals(status)) {
					mListener.onTooManyAuthorizationAttempts();
				} else if ("activation_error".equals(status)) {
					mListener.onAccountActivationError();
				} else {
					onCommonStatus(status);
				}
			}
		}, "udid", mUdid, "iso", registrationNumber.countryIso, "cc", registrationNumber.countryCode,
				"n", registrationNumber.rawNumber, "code", code);
	}

	/** Whether step one had a code sent by SMS to this national number. */
	public boolean wasSmsSent(String msisdn) {
		// Matches the exact rawNumber string, so the same number in another form, such as with its
		// country code, is not found.
		return mSmsSent.contains(msisdn);
	}

	/** Tells the server the code never came; comment is where to reach the user. */
	public void sendNeverGot(String comment, RegistrationNumber registrationNumber) {
		post(NEVER_GOT_LINK, new Answer() {
			@Override
			public void onAnswer(JSONObject answer) {
				// True only for status "ok"; any other status gives false. Transport failures go
				// to the error callbacks instead.
				mListener.onFeedbackSent("ok".equals(answer.optString("status")));
			}
		}, "udid", mUdid, "cc", registrationNumber.countryCode, "n", registrationNumber.rawNumber, "comment",
				comment);
	}

	/**
	 * Statuses both steps share. An empty status, which optString gives when the field is missing,
	 * also ends in onUnknownError.
	 */
	private void onCommonStatus(String status) {
		if ("wrong_number".equals(status)) {
			mListener.onWrongNumberSmsSentError();
		} else if ("number_exists".equals(status)) {
			mListener.onAlreadyExistNumberError();
		} else if ("number_assigned".equals(status)) {
			mListener.onAlreadyAssignedNumberError();
		} else if ("deactivated".equals(status)) {
			mListener.onBadlyDeactivatedAccount();
		} else if ("api_error".equals(status)) {
			mListener.onApiErrorSmsSentError();
		} else {
			mListener.onUnknownError();
		}
	}

	/**
	 * The three hooks forward SignUpAction's failures straight to the listener.
	 */
	@Override
	protected void onConnectionError() {
		mListener.onConnectionError();
	}

	@Override
	protected void onServerError() {
		mListener.seServerInternalError();
	}

	@Override
	protected void onUnknownError() {
		mListener.onUnknownError();
	}
}
