/*
 * Wraps libphonenumber's shared instance for registration work. It maps a number to a Country
 * (name, dialling code and ISO code) by matching the library's region against the app's countries
 * list resource. It also strips typed numbers down to their national part. The static helpers need
 * no context; getCountryForNumberWithDefault needs one to read the resources.
 */
package unique.packagename.registration;

import android.content.Context;
import android.content.res.Resources;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.Phonenumber;
import com.jalvatra.util.Log;

import unique.packagename.R;
import unique.packagename.sip.PhoneNumberVippie;

/**
 * Phone numbers as registration takes them: the national part of a typed number, and the country
 * a number belongs to, named as in the countries list ("Name (+cc) [ISO]").
 */
public class PhoneNumberUtil {

	/**
	 * libphonenumber's process-wide instance, shared by all PhoneNumberUtil objects.
	 */
	private static final com.google.i18n.phonenumbers.PhoneNumberUtil sUtil = com.google.i18n.phonenumbers.PhoneNumberUtil
			.getInstance();

	/** A country of the countries list. */
	public static class Country {
		public final String name;
		public final String code;
		public final String iso;

		public Country(String name, String code, String iso) {
			this.name = name;
			this.code = code;
			this.iso = iso;
		}

		@Override
		public String toString() {
			// Produces the same shape as a countries list entry, e.g. "Poland (+48) [PL]".
			return name + " (+" + code + ") [" + iso + "]";
		}
	}

	private final Context mContext;

	public PhoneNumberUtil(Context context) {
		mContext = context;
	}

	/**
	 * The country the number belongs to; a number without its country code is read as one of the
	 * default country (an ISO code), which is also the answer when the number tells none.
	 */
	public Country getCountryForNumberWithDefault(String number, String defaultIso) {
		// Upper-cased so a default such as "pl" compares like a region the library returns; a null
		// default becomes "".
		String iso = defaultIso == null ? "" : defaultIso.toUpperCase();
		try {
			// "+48600123456" parses as PL whatever the default, while "600123456" with "pl" is
			// read as a Polish number. On a parse failure the default ISO stays.
			Phonenumber.PhoneNumber parsed = sUtil.parse(number, iso);
			String region = sUtil.getRegionCodeForNumber(parsed);
			if (region != null) {
				iso = region;
			}
		} catch (NumberParseException e) {
			Log.w("PhoneNumberUtil: not a number " + number + " " + e);
		}
		String[] countries;
		try {
			countries = mContext.getResources().getStringArray(R.array.countries_list);
		} catch (Resources.NotFoundException e) {
			countries = new String[0];
		}
		for (String label : countries) {
			// For "Poland (+48) [PL]" the name is the text before " (", giving "Poland". The code
			// is the text between "(+" and the next ")", giving "48".
			if (label.endsWith("[" + iso + "]")) {
				return new Country(label.substring(0, label.indexOf(" (")),
						label.substring(label.indexOf("(+") + 2, label.indexOf(")", label.indexOf("(+"))), iso);
			}
		}
		// When no entry ends with the ISO, the ISO itself serves as the name and the library
		// supplies the dialling code.
		return new Country(iso, String.valueOf(sUtil.getCountryCodeForRegion(iso)), iso);
	}

	/**
	 * The national part of a typed number: digits only, without "+", an international prefix,
	 * the country code or a leading trunk 0. "+48 600-123-456" with "48" gives "600123456".
	 */
	public static String normalizeRawNumberForRegistration(String typedNumber, String countryCode) {
		// The filter keeps only digits and "+", so "+48 600-123-456" becomes "+48600123456" before
		// the national part is taken.
		return PhoneNumberVippie.getRawNumber(typedNumber.replaceAll("[^0-9+]", ""), countryCode == null ? "" : countryCode);
	}

	/** Digits with an optional leading "+", spaces, dashes and brackets allowed. */
	public static boolean isPhoneNumber(String text) {
		// "(+48) 600-123" passes, being checked as "+48600123". "" and "12a" fail, as does a "+"
		// that is not in front.
		return text != null && text.replaceAll("[\\s()\\-]", "").matches("\\+?[0-9]+");
	}
}
