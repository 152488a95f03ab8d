/*
 * Holds one bought number as the server returned it.
 */
package unique.packagename.features.did;

/**
 * A number (DID) the user bought, without "+".
 */
public class DidNumber {

	public String number;

	public DidNumber(String number) {
		this.number = number;
	}
}
