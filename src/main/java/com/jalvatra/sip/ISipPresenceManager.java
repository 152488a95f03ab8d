/*
 * Presence of buddies, opened and closed separately and fed registration events as a listener.
 */
package com.jalvatra.sip;

/** Presence of the user's buddies; told of the manager's registration as a listener. */
public interface ISipPresenceManager extends ISipManager.SipManagerListener {

	void open();

	void close();
}
