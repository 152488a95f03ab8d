/*
 * Callback with one method for each outcome: registered, unregistered or failed.
 */
package unique.packagename.service.cloud;

/** Told on the worker thread how a push token registration on the API server ended. */
public interface CloudMessagingRegistrationListener {

	void onRegistered();

	void onUnRegistered();

	void onFailed();
}
