/*
 * Listener for SignUpByUsernameHandler. onStart and onEnd bracket every request, failures
 * included. The String arguments of the onUsed methods and onWrongEmail are the values the user
 * entered, not text from the server.
 */
package unique.packagename.registration.signup.action;

import unique.packagename.registration.signup.data.RegistrationNumber;
import unique.packagename.registration.signup.data.RegistrationParameters;

/**
 * What SignUpByUsernameHandler reports about a sign-up or log-in: onStart, then onEnd, then the
 * outcome. Called on the UI thread.
 */
public interface ISignUpByUsernameStateProvider {

	void onWrongUserPass();

	void onWrongEmail(String email);

	void onWaitingForActivation(RegistrationParameters registrationParameters, RegistrationNumber registrationNumber);

	void onUsedVippieId(String vippieId);

	void onUsedEmail(String email);

	void onTooManyDevices();

	void onNotActivated();

	void onEnd();

	void onConnectionError();

	void onBadlyDeactivatedAccount();

	void seServerInternalError();

	void onUnknownError();

	/**
	 * Credentials come from the server's answer; missing ones arrive as "".
	 */
	void onAccount(String login, String password, String vippieId, RegistrationNumber registrationNumber);

	void onStart();
}
