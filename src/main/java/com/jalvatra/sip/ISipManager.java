/*
 * Contract for the SIP connection, with its listener callbacks and its checked exception.
 * VippieApplication shows the expected order: add a listener, call open, and call register only
 * once onReady arrives. Results then come back through onRegistrationResult together with the
 * previous code.
 */
package com.jalvatra.sip;

/**
 * The app's connection to the SIP service: opening, registration and the listeners told of it.
 */
public interface ISipManager {

	public interface SipManagerListener {
		void onRegistrationStarted(ISipManager manager);

		/** code: SIP status of the registration (200 registered, 0 none, -1 failure to start). */
		void onRegistrationResult(ISipManager manager, int code, int previousCode, String reason);

		void onReady(ISipManager manager);

		void onOpen(ISipManager manager);

		void onClose(ISipManager manager);

		void onAccounts(ISipManager manager);
	}

	public static class SipManagerException extends Exception {
		public SipManagerException(Exception cause) {
			super(cause);
		}
	}

	void registerListener(SipManagerListener listener);

	void unregisterListener(SipManagerListener listener);

	boolean isRegistered();

	boolean isRegistering();

	/**
	 * VippieApplication passes true here when the open was triggered by a push notification rather
	 * than by the app itself.
	 */
	void open(boolean openedFromPushNotification);

	void close();

	void register() throws SipManagerException;

	void unregister() throws SipManagerException;

	void networkChanged() throws SipManagerException;

	void reloadNatTraversal();

	ISipMediaManager getMediaManager();

	ISipMessagesManager getMessagesManager();

	ISipPresenceManager getPresenceManager();

	SipManagerListener getAvatarsManager();
}
