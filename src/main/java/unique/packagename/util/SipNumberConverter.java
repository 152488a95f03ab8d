/*
 * Normalises SIP numbers against configured prefixes. It strips the first matching prefix from a
 * number, decides from the offnet or onnet prefix whether a URI is external, and formats display
 * names, adding '+' for offnet numbers or bare digit strings.
 */
package unique.packagename.util;

import android.support.annotation.Nullable;
import android.text.TextUtils;

import unique.packagename.version.VParameters;

public class SipNumberConverter {

	public static String truncatePrefixesFromNumber(@Nullable String number) {
		// Null or empty input is returned unchanged. Only the first prefix in PREFIXES_TO_TRUNCATE
		// order that matches is removed, so list order matters when one prefix begins another.
		if(!TextUtils.isEmpty(number)) {
			for (String prefix : VersionManager.PREFIXES_TO_TRUNCATE) {
				if (number.startsWith(prefix)) {
					return number.substring(prefix.length());
				}
			}
		}
		return number;
	}

	public static boolean isExternal(@Nullable String sipUri) {
		if(TextUtils.isEmpty(sipUri)) {
			return false;
		}

		// A configured offnet prefix decides on its own: the URI is external exactly when it
		// starts with that prefix. The onnet prefix, inverted, is used only when there is none;
		// with neither, every URI counts as internal.
		if (!TextUtils.isEmpty(VParameters.PREFIX_OFFNET)) {
			return sipUri.startsWith(VParameters.PREFIX_OFFNET);
		}

		if (!TextUtils.isEmpty(VParameters.PREFIX_ONNET)) {
			return !sipUri.startsWith(VParameters.PREFIX_ONNET);
		}

		return false;
	}

	public static String truncatePrefixesFromDisplayName(String number) {
		if (!TextUtils.isEmpty(number)) {
			for (String prefix : VersionManager.PREFIXES_TO_TRUNCATE) {
				if (number.startsWith(prefix)) {
					// A number that also starts with the offnet prefix gets '+' in front of what
					// remains after stripping.
					if (number.startsWith(VParameters.PREFIX_OFFNET)) {
						return "+" + number.substring(prefix.length());
					} else {
						return number.substring(prefix.length());
					}
				}
			}
			// No prefix matched: an all-digit number gets '+' unless it starts with 000, e.g.
			// 4812345 becomes +4812345 and 000123 stays as is; anything else is returned
			// unchanged.
			if (number.matches("\\d+")) {
				return (
						number.startsWith("000") ? number : "+" + number);
			}

		}

		return number;
	}
}
