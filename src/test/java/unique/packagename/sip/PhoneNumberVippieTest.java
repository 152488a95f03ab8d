/*
 * Checks number normalisation against a default country code, and formatting of a number that
 * already starts with that code, using literal inputs and expected strings.
 */
package unique.packagename.sip;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class PhoneNumberVippieTest {

	@Test
	public void normalisesLocalInternationalAndEmptyNumbers() {
		assertEquals("48600100200", PhoneNumberVippie.normalizeNumber("0600 100 200", "48"));
		assertEquals("48600100200", PhoneNumberVippie.normalizeNumber("600-100-200", "48"));
		assertEquals("44207123456", PhoneNumberVippie.normalizeNumber("+44 (20) 7123456", "48"));
		assertEquals("44207123456", PhoneNumberVippie.normalizeNumber("0044207123456", "48"));
		assertEquals("", PhoneNumberVippie.normalizeNumber(null, "48"));
	}

	@Test
	public void brazilianCarrierCodeIsDropped() {
		// "021119" loses its leading 0 and the two digits after it before "55" is put in front.
		assertEquals("55119", PhoneNumberVippie.normalizeNumber("021119", "55"));
	}

	@Test
	public void numberStartingWithTheCountryCodeKeepsOneCountryCode() {
		// The country code is cut from the front and the rest grouped in threes, which leaves a
		// leading space.
		assertEquals(" 600 100 200", PhoneNumberVippie.formatNumber("48600100200", "48"));
	}
}
