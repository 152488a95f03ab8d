/*
 * Normalizes phone numbers into digit strings that carry a country code, and extracts prefix,
 * region, national number and country code from them. Raw input is first reduced to digits, '*'
 * and '#' by normalize. One of two parsers then strips an international prefix ('+', '000', '00',
 * '011') or a trunk '0' and prepends the default country code. The Brazil code selects a parser
 * that also drops a two-digit code after the trunk '0'. normalizePrefix puts a chosen prefix,
 * usually '+', in front of that result so libphonenumber can parse it, and the formatting and
 * lookup methods build on that.
 */
package unique.packagename.sip;

import android.text.TextUtils;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;
import com.jalvatra.util.Log;

import unique.packagename.VippieApplication;

public class PhoneNumberVippie {

	/**
	 * Shared libphonenumber instance used by every parsing and formatting method here.
	 */
	private static PhoneNumberUtil phoneNumberUtil = PhoneNumberUtil
			.getInstance();

	public static String BRASIL_CC = "55";

	public static String normalizeNumber(String number) {
		// Identifiers that start with a letter are returned unchanged, except those starting with
		// "int" plus seven digits, which go through normalization like numbers.
		if(isVippieId(number)) {
			return number;
		}
		String defaultCountryCode = VippieApplication.getSettings()
				.getCoutryCode();

		return normalizeNumber(number, defaultCountryCode);
	}

	private static boolean isVippieId(String phoneNumber) {
		return !TextUtils.isEmpty(phoneNumber) && phoneNumber.matches("\\A[A-Za-z].*") && !phoneNumber.matches("\\Aint[0-9]{7}.*");
	}

	public static String normalizeNumber(String number,
			String defaultCountryCode) {

		String result;

		if (number == null)
			return "";

		number = normalize(number);

		// An exact match on "55" picks the Brazilian parser; any other code uses the standard one.
		if (defaultCountryCode.equals(BRASIL_CC)) {
			result = vippieParseBrasil(number, defaultCountryCode);
		} else {
			result = vippieParseStandard(number, defaultCountryCode);
		}
		return result;
	}

	/**
	 * Strips an international prefix and then the country code, leaving the subscriber part. The
	 * steps run one after another, not as alternatives. With code "48", "+48123456" becomes
	 * "48123456" and then "123456", and "000123" becomes "0123", then "48123", then "123".
	 * replaceFirst treats the country code as a regular expression.
	 */
	public static String getRawNumber(String number, String countryCode) {

		if (number.startsWith("+")) {
			number = number.substring(1);
		}

		if (number.startsWith("000")) {
			number = number.substring(2);
		}

		if (number.startsWith("00")) {
			number = number.substring(2);
		}

		if (number.startsWith("011")) {
			number = number.substring(3);
		}

		if (number.startsWith("0")) {
			number = countryCode + number.substring(1);
		}

		if (number.startsWith(countryCode)) {
			number = number.replaceFirst(countryCode, "");
		}

		return number;
	}


	public static String normalize(String number) {

		// A plus anywhere in the input becomes a single leading plus, and every other character
		// except digits, '*' and '#' is dropped, e.g. "+48 (12) 345-67" gives "+481234567".
		if (number.contains("+")) {
			number = "+" + number.replaceAll("[^0-9*#]", "");
		} else {
			number = number.replaceAll("[^0-9*#]", "");
		}
		return number;

	}
	public static String vippieParseStandard(String number, String defaultCountryCode) {
		return vippieParseStandard(number, defaultCountryCode, false);
	}

	public static String vippieParseStandard(String number,
			String defaultCountryCode,boolean Is000Trim) {

		// Numbers containing '*' are returned without any prefix handling.
		if (number.contains("*"))
			return number;

		// Only the first matching branch applies. With code "48", "0048123" gives "48123", and
		// "000123" gives "0123", or "123" with Is000Trim. "0114412" gives "4412", while "0123" and
		// "123" both give "48123". A number already starting with "48" is kept as is.
		if (number.startsWith("+")) {
			number = number.substring(1);
		} else if (number.startsWith("000") && Is000Trim) {
			number = number.substring(3);
		} else if (number.startsWith("000") && !Is000Trim) {
			number = number.substring(2);
		} else if (number.startsWith("00")) {
			number = number.substring(2);
		}

		else if (number.startsWith("011")) {
			number = number.substring(3);
		} else if (number.startsWith("0")) {
			number = defaultCountryCode + number.substring(1);
		} else if (!number.startsWith(defaultCountryCode)) {
			number = defaultCountryCode + number;
		}
		return number;
	}

	protected static String vippieParseBrasil(String number,
			String defaultCountryCode) {

		if (number.startsWith("+")) {
			number = number.substring(1);
			// Numbers that start with 00 are international calls
		} else if (number.startsWith("00")) {
			number = number.substring(2);
		} else if (number.startsWith("0")) {
			String workCopy = number.substring(1);
			boolean carrierSelection = startsWithBrasilOperatorCode(workCopy);
			number = defaultCountryCode
					+ (carrierSelection ? workCopy.substring(2) : workCopy);
		} else if (!number.startsWith(defaultCountryCode)) {
			number = defaultCountryCode + number;
		}
		return number;
	}

	
	/**
	 * Two-digit codes matched as prefixes. Order does not matter, because every entry has the same
	 * length.
	 */
	private static String[] brasilOperators = {  "12", "13", "14",
			"15", "16", "17", "18", "19", "21", "23", "24", "25", "26", "27","28", "29", "31", "32",
			"34", "35", "36", "38", "41", "42", "43", "45", "46", "47", "48", "49", "51", "52","53",
			"54", "56", "57", "58", "61", "62", "63", "64", "65", "67", "69", "71", "72", "75","81",
			"84", "85", "89", "91", "95", "96", "98" };

	protected static boolean startsWithBrasilOperatorCode(String number) {
		for (String op : brasilOperators) {
			if (number.startsWith(op)) {
				return true;
			}
		}
		return false;
	}

	public static String normalizePrefix(String number, String defaultCountryCode,
			String prefix) {
		return normalizePrefix(number, defaultCountryCode, prefix, false);
	}

	public static String normalizePrefix(String number,
			String defaultCountryCode, String prefix,boolean Is000Trim) {
		number = normalize(number);

		// The prefix is prepended to vippieParseStandard's output whichever branch runs.
		if (number.startsWith(defaultCountryCode)) {
			return prefix	+ vippieParseStandard(number, defaultCountryCode,Is000Trim);
		} else {
			return prefix + vippieParseStandard(number, defaultCountryCode,Is000Trim);
		}
	}

	  public static boolean isMobileNumberValid(String number) {
		  boolean valid = false;
		  try {
			// With an empty default region, input without a leading '+' fails to parse and yields
			// false. For input that does parse, the character check sets the result to true even
			// when isValidNumber said no.
			Phonenumber.PhoneNumber pn = phoneNumberUtil.parse(number, "");
			valid = phoneNumberUtil.isValidNumber(pn);
			if(number.matches("[0-9*#+() -]*")) {
				valid = true;
			}
		} catch (NumberParseException e) {
			valid = false;
		}
		  return valid;
	  }
	
	
	public static String formatNumber(String number, String countryCode) {
		return formatNumber(number, countryCode, true);
	}

	public static String formatNumber(String number, String countryCode, boolean toInternational) {
		// Null or empty input is returned as is, and so is any number containing '*'.
		if (TextUtils.isEmpty(number))
			return number;
		
		if(number.contains("*") ) {
			return number;
		}

		String formatNumber = null;
		Phonenumber.PhoneNumber phoneNumber = null;

		try {
			String startWith = getPrefix(number);

			// A number dialed with an international prefix keeps that prefix. For example,
			// "0048..." is parsed as "+48...", formatted internationally, stripped of its '+', and
			// given back its "00"; any '*' is removed.
			if(!startWith.isEmpty()) {
				String number2Parse = normalizePrefix(number, "", "+", true);
				phoneNumber = phoneNumberUtil.parse(number2Parse, "PL");
				formatNumber = phoneNumberUtil.format(phoneNumber,
						PhoneNumberUtil.PhoneNumberFormat.INTERNATIONAL).substring(1);
				return startWith + formatNumber.replace("*", "");

			}

			// Local numbers get the default country code from normalizePrefix, so they parse with
			// an empty region.
			String number2Parse = normalizePrefix(number, countryCode, "+", true);
			phoneNumber = phoneNumberUtil.parse(number2Parse, "");

			// Country codes of up to three characters use the spaced INTERNATIONAL form. When
			// toInternational is true, the '+' and the country code digits are cut off; with code
			// "48", the first three characters of "+48 ..." are removed.
			if (countryCode.length()<4) {
				formatNumber = phoneNumberUtil.format(phoneNumber,
						PhoneNumberUtil.PhoneNumberFormat.INTERNATIONAL);
				if(toInternational) {
					formatNumber = formatNumber.substring(countryCode.length()+1);
				}
			} else if (number.length() > 2) {
				formatNumber = phoneNumberUtil.format(phoneNumber,
						PhoneNumberUtil.PhoneNumberFormat.E164);
				if(toInternational) {
					formatNumber = formatNumber.substring(countryCode.length()+1);
				}
			}else
				return number;
		} catch (NumberParseException e) {
			// Parse failures fall back to the input number rather than null.
			Log.w("PhoneNumberVippie falied parsing number:" + e.getMessage());
			return number;
		}

		return formatNumber;
	}

	public static String getIsoFromNumber(String phoneNumber, String deaultCountryCode) {
		String resultIso = null;
		String normalizedNumber = normalizePrefix(phoneNumber, deaultCountryCode, "+", true);
		Phonenumber.PhoneNumber number = null;
		try {
			//After iso parsing international code is removed from number so we have to add "0 0" to last next digits to call method getRegionCodeForNumber
			number = phoneNumberUtil.parse(normalizedNumber+"00", "");
			resultIso = phoneNumberUtil.getRegionCodeForNumber(number);
			Log.d("PhoneNumberVippie countryCode " + number.toString()
					+ " iso " + resultIso);
			if(resultIso != null) {
				return resultIso;
			}
			// When the number maps to no region, the main region for its country code is used. A
			// parse failure returns whatever resultIso held at that point, which is null.
			resultIso = phoneNumberUtil.getRegionCodeForCountryCode(number.getCountryCode());
		} catch (Exception e) {
			return resultIso;
		}
		try {
			Log.d("PhoneNumberVippie iso from CountryCode" + resultIso);
		} catch (Exception e) {
		}
		return resultIso;
	}
	
	public static String getNationalNumber(String phoneNumber) {
		// No default country code is added, so only international prefixes and a trunk '0' are
		// handled before the '+'. If parsing fails, the normalized '+' string is returned instead
		// of a national number.
		String normalizedNumber = normalizePrefix(phoneNumber, "", "+", true);
		Phonenumber.PhoneNumber number = null;
		try {
			number = phoneNumberUtil.parse(normalizedNumber, "");
			long nn = number.getNationalNumber();
			Log.d("PhoneNumberVippie nationalNUmber " + nn);
			return String.valueOf(nn);
		} catch (Exception e) {
			return normalizedNumber;
		}
	}
	
	public static String getCountryCodeFromNumber(String phoneNumber) {
		try {
			// Without an international prefix there is no country code to read, so null is
			// returned; parse errors also give null.
			if(getPrefix(phoneNumber).isEmpty()){
				return null;
			}
			String normalizedNumber = normalizePrefix(phoneNumber, "", "+", true);
			Phonenumber.PhoneNumber number = phoneNumberUtil.parse(normalizedNumber, "");
			int cc = number.getCountryCode();
			Log.d("PhoneNumberVippie countryCode " + cc);
			return String.valueOf(cc);
		} catch (Exception e) {
			return null;
		}
	}

	public static String getPrefix(String phoneNumber) {
		if(phoneNumber.startsWith("+")) {
			return "+";
		}
		// '000' is tested before '00' so the longer prefix wins. '011' does not start with '00',
		// so its place in the order makes no difference.
		if(phoneNumber.startsWith("000")) {
			return "000";
		}
		if(phoneNumber.startsWith("00")) {
			return "00";
		}
		if(phoneNumber.startsWith("011")) {
			return "011";
		}
		return "";
	}
}
