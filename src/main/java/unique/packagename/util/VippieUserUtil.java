/*
 * Validates user ids by returning a string resource for the first rule broken, and validates
 * passwords by returning a boolean.
 */
package unique.packagename.util;

import unique.packagename.R;

/**
 * Rules for a user name (the app's own id) and a password. An id starts with a letter, so it is
 * never taken for a phone number, and uses lower-case letters, digits, '.', '_' and '-'.
 */
public class VippieUserUtil {

	public static final int ID_MIN_LENGTH = 4;
	public static final int ID_MAX_LENGTH = 32;
	public static final int PASSWORD_MIN_LENGTH = 6;
	public static final int PASSWORD_MAX_LENGTH = 32;

	/**
	 * @return the id of the string explaining the verdict; set_username_msg_username_correct when
	 *         the id is valid. The strings take the app's name as format arguments.
	 */
	public static int isVippieIdValidWithExplain(String id) {
		// The checks run in order and only the first failure is reported, so "ab!" is too short
		// rather than wrong characters.
		if (id == null || id.length() < ID_MIN_LENGTH) {
			return R.string.set_username_msg_too_short;
		}
		if (id.length() > ID_MAX_LENGTH) {
			return R.string.set_username_msg_too_long;
		}
		// isLetter also accepts upper-case and non-Latin letters, which then fail the character
		// check below, so "Anna" gives wrong_chars.
		if (!Character.isLetter(id.charAt(0))) {
			return R.string.set_username_msg_first_letter;
		}
		if (!id.matches("[a-z0-9._\\-]+")) {
			return R.string.set_username_msg_wrong_chars;
		}
		// "int" and seven digits is how numbers are written as ids
		if (id.matches("int[0-9]{7}.*")) {
			return R.string.set_username_msg_reserved;
		}
		return R.string.set_username_msg_username_correct;
	}

	public static boolean isValidPassword(String password) {
		// A valid password has 6 to 32 characters and no whitespace, so "abc def1" fails for its
		// space.
		return password != null && password.length() >= PASSWORD_MIN_LENGTH
				&& password.length() <= PASSWORD_MAX_LENGTH && !password.matches(".*\\s.*");
	}
}
