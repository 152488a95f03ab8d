/*
 * Checks the input rules the sign-up forms use, by calling the static checkers directly with
 * sample inputs. Phone numbers are normalised against a country code. E-mails, user names and
 * passwords are validated, and for user names each refusal has its own string resource. No screen
 * or server is involved, so each assertion is a pure input-to-output pair.
 */
package unique.packagename.registration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import unique.packagename.R;
import unique.packagename.util.EmailValidator;
import unique.packagename.util.VippieUserUtil;

/** The rules the sign-up forms check a number, an e-mail, a user name and a password by. */
@RunWith(RobolectricTestRunner.class)
public class RegistrationRulesTest {

	@Test
	public void typedNumberLosesPrefixCountryCodeAndTrunkZero() {
		// Spaces, dashes and the leading "+" are dropped, then the country code "48" is stripped
		// from the front, leaving the nine national digits.
		assertEquals("600123456", PhoneNumberUtil.normalizeRawNumberForRegistration("+48 600-123-456", "48"));
		// The "00" international prefix counts like "+", so "0048" is stripped just as "+48" is.
		assertEquals("600123456", PhoneNumberUtil.normalizeRawNumberForRegistration("0048 600 123 456", "48"));
		// With no country code present, the single leading trunk zero is dropped: "0600123456"
		// becomes "600123456".
		assertEquals("600123456", PhoneNumberUtil.normalizeRawNumberForRegistration("0600123456", "48"));
		// For country code "1", parentheses and the dash are dropped, and the number keeps all ten
		// digits because it does not start with "1".
		assertEquals("2025550123", PhoneNumberUtil.normalizeRawNumberForRegistration("(202) 555-0123", "1"));
		// Empty input gives an empty result rather than an exception.
		assertEquals("", PhoneNumberUtil.normalizeRawNumberForRegistration("", "48"));
	}

	@Test
	public void emailNeedsLocalPartAtAndDottedDomain() {
		assertTrue(EmailValidator.isValidEmail("anna.nowak@mail.example.com"));
		assertFalse(EmailValidator.isValidEmail("anna.nowak@mail"));
		assertFalse(EmailValidator.isValidEmail("anna nowak@mail.com"));
		assertFalse(EmailValidator.isValidEmail("@mail.com"));
		assertFalse(EmailValidator.isValidEmail(""));
		assertFalse(EmailValidator.isValidEmail(null));
	}

	@Test
	public void userNameRulesExplainEachRefusal() {
		// A leading letter followed by a dot, an underscore and a digit passes every check.
		assertEquals(R.string.set_username_msg_username_correct, VippieUserUtil.isVippieIdValidWithExplain("anna.n_1"));
		assertEquals(R.string.set_username_msg_too_short, VippieUserUtil.isVippieIdValidWithExplain("ann"));
		// This name is 34 characters (a letter plus 33 digits), over the upper length limit.
		assertEquals(R.string.set_username_msg_too_long,
				VippieUserUtil.isVippieIdValidWithExplain("a234567890123456789012345678901234"));
		assertEquals(R.string.set_username_msg_first_letter, VippieUserUtil.isVippieIdValidWithExplain("1anna"));
		assertEquals(R.string.set_username_msg_wrong_chars, VippieUserUtil.isVippieIdValidWithExplain("anna!"));
		// Starts with a letter, has a valid length and uses only allowed characters, yet gets the
		// reserved-name answer instead.
		assertEquals(R.string.set_username_msg_reserved, VippieUserUtil.isVippieIdValidWithExplain("int1234567"));
	}

	@Test
	public void passwordHasSixToThirtyTwoCharactersWithoutSpaces() {
		// "secret" has exactly six characters, the shortest accepted length; "short" has five.
		assertTrue(VippieUserUtil.isValidPassword("secret"));
		assertFalse(VippieUserUtil.isValidPassword("short"));
		assertFalse(VippieUserUtil.isValidPassword("with space"));
		// 33 characters, one more than the limit of 32.
		assertFalse(VippieUserUtil.isValidPassword("123456789012345678901234567890123"));
	}
}
