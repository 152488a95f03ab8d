/*
 * Checked exception for call operations, wrapping either a cause or a message.
 */
package com.jalvatra.calling;

/** A call operation the SIP service refused or failed. */
public class SipCallException extends Exception {

	public SipCallException(Exception cause) {
		super(cause);
	}

	public SipCallException(String message) {
		super(message);
	}
}
