/*
 * Unchecked, so callers need not declare it, and it carries only a message.
 */
package unique.packagename.service.pjsip;

/** A call into the SIP stack that returned a failure status. */
public class PJSIPException extends RuntimeException {

	public PJSIPException(String message) {
		super(message);
	}
}
