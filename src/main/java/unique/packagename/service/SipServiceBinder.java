/*
 * Carries the service and its handler to clients binding in the same process.
 */
package unique.packagename.service;

import android.os.Binder;
import android.os.Handler;

/**
 * The binder SipService hands to its clients in this process: the service itself and the handler
 * of its SIP thread.
 */
public class SipServiceBinder extends Binder {

	private final SipService mService;
	private final Handler mHandler;

	public SipServiceBinder(SipService service, Handler handler) {
		mService = service;
		mHandler = handler;
	}

	public SipService getSipService() {
		// Fails fast with IllegalStateException when the binder was built with no service, rather
		// than handing callers a null.
		if (mService == null)
			throw new IllegalStateException("SipService not running");
		return mService;
	}

	public Handler getHandler() {
		// Not checked, unlike getSipService, so it returns whatever handler the constructor got.
		return mHandler;
	}
}
