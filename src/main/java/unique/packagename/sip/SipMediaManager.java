/*
 * Implements ISipMediaManager with no behaviour of its own and only keeps the context it was
 * created with.
 */
package unique.packagename.sip;

import android.content.Context;

import com.jalvatra.sip.ISipMediaManager;

/** Media of the calls; the call screens drive audio and video through SipService. */
public class SipMediaManager implements ISipMediaManager {

	private final Context mContext;

	public SipMediaManager(Context context) {
		mContext = context;
	}
}
