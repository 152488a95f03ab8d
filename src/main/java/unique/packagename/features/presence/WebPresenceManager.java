/*
 * Tracks only whether presence is open. open and close flip a synchronized flag, the SIP manager's
 * close callback closes it as well, and the other SIP lifecycle callbacks do nothing.
 */
package unique.packagename.features.presence;

import android.content.Context;

import com.jalvatra.sip.ISipManager;
import com.jalvatra.sip.ISipPresenceManager;

/** Presence of the buddies; open while the SIP manager is open. */
public class WebPresenceManager implements ISipPresenceManager {

	private final Context mContext;
	/**
	 * Written only under the synchronized open and close.
	 */
	private boolean mOpened;

	public WebPresenceManager(Context context) {
		mContext = context;
	}

	@Override
	public synchronized void open() {
		mOpened = true;
	}

	@Override
	public synchronized void close() {
		mOpened = false;
	}

	@Override
	public void onRegistrationStarted(ISipManager manager) {
	}

	@Override
	public void onRegistrationResult(ISipManager manager, int code, int previousCode, String reason) {
	}

	@Override
	public void onReady(ISipManager manager) {
	}

	@Override
	public void onOpen(ISipManager manager) {
	}

	@Override
	public void onClose(ISipManager manager) {
		// Ties presence being open to the SIP manager's lifetime.
		close();
	}

	@Override
	public void onAccounts(ISipManager manager) {
	}
}
