/*
 * Checks a typed number against a fixed set of emergency numbers.
 */
package unique.packagename.dialer;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * The numbers a phone always treats as emergency calls (GSM: 112 and 911 everywhere, and the
 * national ones a phone knows without a SIM).
 */
public class EmergencyNumbers {

	private static final Set<String> NUMBERS = new HashSet<String>(Arrays.asList(
			"112", "911", "999", "000", "08", "110", "118", "119"));

	/** Spaces and dashes typed with the number are ignored: "1 1 2" is 112. */
	public static boolean isEmergencyNumner(String number) {
		// For example, "1-1-2" becomes "112" and matches. "+112" does not match, and null gives
		// false.
		return number != null && NUMBERS.contains(number.replaceAll("[\\s-]", ""));
	}
}
