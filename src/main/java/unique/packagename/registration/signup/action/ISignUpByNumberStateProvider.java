/*
 * Listener for SignUpByNumberHandler. The two Response methods fire for every parsed answer,
 * before the outcome call. The RegistrationNumber arguments are the ones the caller passed into
 * the step. Transport failures reach onConnectionError, seServerInternalError or onUnknownError
 * without a Response call.
 */
package unique.packagename.registration.signup.action;

import unique.packagename.registration.signup.data.RegistrationNumber;

/**
 * What SignUpByNumberHandler reports: each answer of the server to step one (send a code by SMS or
 * by a call), step two (check the code) and the "never got the code" feedback. Called on the UI
 * thread.
 */
public interface ISignUpByNumberStateProvider {

	void onRegistrationStepOneResponse();

	void onRedistrationStepTwoResponse();

	void onAccountAlreadyExists(String login, String password, RegistrationNumber registrationNumber);

	void onBadlyDeactivatedAccount();

	void onApiErrorSmsSentError();

	void onWrongNumberSmsSentError();

	void onBlacklistedNumberSmsSentError(RegistrationNumber registrationNumber);

	void onConnectionError();

	void seServerInternalError();

	void onUnknownError();

	void onNoAccountForNumber(RegistrationNumber registrationNumber);

	void onTooManySmsRequests(RegistrationNumber registrationNumber);

	void onWrongAuthorizationCode();

	void onTooManyAuthorizationAttempts();

	/**
	 * hasCredit is the "credit" field of an "sms_sent" answer.
	 */
	void onSmsState(Boolean hasCredit, RegistrationNumber registrationNumber);

	void onSmsPending(RegistrationNumber registrationNumber);

	void onAccountActivated(String login, String password, RegistrationNumber registrationNumber);

	void onCallbackUsed(RegistrationNumber registrationNumber);

	/**
	 * sent is true only for an "ok" answer.
	 */
	void onFeedbackSent(boolean sent);

	void onCallbackStarted();

	void onAccountActivationError();

	void onAlreadyExistNumberError();

	void onAlreadyAssignedNumberError();
}
