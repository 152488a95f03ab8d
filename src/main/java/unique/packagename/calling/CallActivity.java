package unique.packagename.calling;

import android.app.Activity;
import android.content.Intent;

import com.jalvatra.contacts.Contact;
import com.jalvatra.sip.SipFormattedUri;

import unique.packagename.VippieFragmentActivity;

/**
 * The call screen: places, answers and controls the calls through SipService and shows them in a
 * CallFragment; closes when the last call has ended.
 */
public class CallActivity extends VippieFragmentActivity {

	public static final String EXTRA_CALL_ID = "EXTRA_CALL_ID";
	public static final String EXTRA_CALL_HOST = "EXTRA_CALL_HOST";
	public static final String EXTRA_CALL_EXTERNAL = "EXTRA_CALL_EXTERNAL";
	public static final String EXTRA_CALL_DISPLAYNAME = "EXTRA_CALL_DISPLAYNAME";
	public static final String EXTRA_CALL_NORMALIZEDNUMBER = "EXTRA_CALL_NORMALIZEDNUMBER";
	public static final String EXTRA_CALL_USER = "EXTRA_CALL_USER";
	public static final String EXTRA_CALL_TYPE = "EXTRA_CALL_TYPE";
	public static final String EXTRA_CALL_VIDEO = "EXTRA_CALL_VIDEO";
	public static final String EXTRA_CALL_URI = "EXTRA_CALL_URI";
	public static final String EXTRA_CALL_CONTACT = "contact";
	public static final String EXTRA_CALL_PUSH_HEADER = "calling.push.header";

	/** Call types: answered here, placed here, announced by a push and answered at the parking. */
	public static final int TYPE_INCOMING = 0;
	public static final int TYPE_OUTGOING = 1;
	public static final int TYPE_PUSH = 2;

	public static Class<? extends Activity> getClassInstance() {
		return CallActivity.class;
	}

	public static void makeOutgoingCall(Activity activity, SipFormattedUri uri, boolean video) {
		makeOutgoingCall(activity, uri, null, video);
	}

	public static void makeOutgoingCall(Activity activity, SipFormattedUri uri, Contact contact, boolean video) {
		Intent intent = new Intent(activity, getClassInstance());
		intent.putExtra(EXTRA_CALL_TYPE, TYPE_OUTGOING);
		intent.putExtra(EXTRA_CALL_URI, uri);
		intent.putExtra(EXTRA_CALL_CONTACT, contact);
		intent.putExtra(EXTRA_CALL_VIDEO, video);
		activity.startActivity(intent);
	}

	/** A paid call: the number is reached through the gateway, without video. */
	public static void makeOutgoingSipToGsmCall(Activity activity, SipFormattedUri uri, Contact contact) {
		uri.setExternal(true);
		makeOutgoingCall(activity, uri, contact, false);
	}

	/** A free call to another user of the service. */
	public static void makeOutgoingSipToSipCall(Activity activity, SipFormattedUri uri, Contact contact, boolean video) {
		uri.setExternal(false);
		makeOutgoingCall(activity, uri, contact, video);
	}

}
