/*
 * Matches the trimmed address against EMAIL_PATTERN, and null is never valid.
 */
package unique.packagename.util;

import java.util.regex.Pattern;

/**
 * Checks the form of an e-mail address: a local part, "@", a domain with a dot and a top-level
 * part of two letters or more.
 */
public class EmailValidator {

	private static final Pattern EMAIL_PATTERN = Pattern
			.compile("[A-Za-z0-9._%+\\-]+@[A-Za-z0-9\\-]+(\\.[A-Za-z0-9\\-]+)*\\.[A-Za-z]{2,}");

	public static boolean isValidEmail(String email) {
		return email != null && EMAIL_PATTERN.matcher(email.trim()).matches();
	}
}
