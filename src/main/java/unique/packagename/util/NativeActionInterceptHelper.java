/*
 * Takes a CALL or CALL_PRIVILEGED intent with a tel: URI, cleans the number and starts an outgoing
 * call through CallActivity from the activity given at construction; all other intents are
 * ignored.
 */
package unique.packagename.util;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;

import com.jalvatra.sip.SipUri;

import unique.packagename.calling.CallActivity;

/**
 * Places the calls other apps ask the system to make (CALL with a tel: number) through the app.
 */
public class NativeActionInterceptHelper {

	/**
	 * The action is spelled out because Intent offers no public constant for it.
	 */
	private static final String ACTION_CALL_PRIVILEGED = "android.intent.action.CALL_PRIVILEGED";

	private final Activity mActivity;

	public NativeActionInterceptHelper(Activity activity) {
		mActivity = activity;
	}

	public void handleCallInterceptFromIntentIfProvided(Intent intent) {
		String action = intent.getAction();
		Uri data = intent.getData();
		if (!Intent.ACTION_CALL.equals(action) && !ACTION_CALL_PRIVILEGED.equals(action)) {
			return;
		}
		if (data == null || !"tel".equals(data.getScheme())) {
			return;
		}
		// stripSeparators drops formatting such as spaces and dashes, so "tel:600-123 456" gives
		// "600123456".
		String number = PhoneNumberUtils.stripSeparators(data.getSchemeSpecificPart());
		if (TextUtils.isEmpty(number)) {
			return;
		}
		SipUri sipUri = new SipUri(number);
		sipUri.setExternal(true);
		CallActivity.makeOutgoingSipToGsmCall(mActivity, sipUri.buildFormattedUri(), null);
	}
}
