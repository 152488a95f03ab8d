package unique.packagename.util;

import android.support.annotation.Nullable;
import android.text.TextUtils;

public class SipNumberConverter {

	public static String truncatePrefixesFromNumber(@Nullable String number) {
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

		if (!TextUtils.isEmpty("int")) {
			return sipUri.startsWith("int");
		}

		if (!TextUtils.isEmpty("")) {
			return !sipUri.startsWith("");
		}

		return false;
	}

	public static String truncatePrefixesFromDisplayName(String number) {
		if (!TextUtils.isEmpty(number)) {
			for (String prefix : VersionManager.PREFIXES_TO_TRUNCATE) {
				if (number.startsWith(prefix)) {
					if (number.startsWith("int")) {
						return "+" + number.substring(prefix.length());
					} else {
						return number.substring(prefix.length());
					}
				}
			}
			if (number.matches("\\d+")) {
				return (
						number.startsWith("000") ? number : "+" + number);
			}

		}

		return number;
	}
}
