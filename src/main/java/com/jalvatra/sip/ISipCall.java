/*
 * Describes one call to the call screens: its formatted URI, id, contact, numeric state, duration,
 * direction and status checks. Being Parcelable, it can be passed between components.
 */
package com.jalvatra.sip;

import android.os.Parcelable;

import com.jalvatra.contacts.Contact;

/**
 * One call as the call screens see it. States: 0 IDLE, 1 CALLING, 2 INCOMING, 3 EARLY,
 * 4 CONNECTING, 5 CONFIRMED, 6 DISCONNECTED, 7 TRANSFERING.
 */
public interface ISipCall extends Parcelable {

	SipFormattedUri getUri();

	int getId();

	Contact getContact();

	int getState();

	void setState(int state);

	int getCallDuration();

	boolean isVideoRequested();

	boolean isConfirmed();

	boolean isOutgoingCall();

	boolean isIncomingCall();

	boolean isEnded();

	boolean isRinging();
}
