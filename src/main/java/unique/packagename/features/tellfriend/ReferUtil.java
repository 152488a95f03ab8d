/*
 * Builds referral links from the build's VParameters.REFER_URL; the feature is off when that URL
 * is empty.
 */
package unique.packagename.features.tellfriend;

import android.app.Activity;
import android.net.Uri;
import android.text.TextUtils;

import unique.packagename.version.VParameters;

/**
 * Referral links (VParameters.REFER_URL); off when the build sets no URL.
 */
public class ReferUtil {

	/** The link inviting a friend on behalf of phoneNumber, or "" when referrals are off. */
	public static String getReferLink(String phoneNumber) {
		// Returns "" when either the URL or the number is empty.
		if (TextUtils.isEmpty(VParameters.REFER_URL) || TextUtils.isEmpty(phoneNumber)) {
			return "";
		}
		// The number is URL-encoded, so "+48 600" is appended as "%2B48%20600".
		return VParameters.REFER_URL + Uri.encode(phoneNumber);
	}

	/** Nothing to check while referrals are off (no REFER_URL in this build). */
	public static void checkRefering(Activity activity) {
	}
}
