/*
 * Binds Google Play's in-app billing service through a ServiceConnection and reports, through the
 * registered observer, whether it accepts in-app purchases. isPaymentsSupported starts the bind
 * and returns at once; the answer comes later in onServiceConnected. close undoes the bind and
 * must follow a successful isPaymentsSupported before the provider is dropped.
 */
package unique.packagename.payment;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.android.vending.billing.IInAppBillingService;
import com.jalvatra.util.Log;

/**
 * In-app payments through Google Play's billing service: binds it and tells the observer whether
 * in-app purchases are supported; close unbinds.
 */
public class PaymentsProvider {

	public enum PaymentAction {
		RECHARGE
	}

	private final Context mContext;
	private PaymentsObserver mObserver;
	private PaymentAction mAction;
	private boolean mBound;

	private final ServiceConnection mConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			IInAppBillingService service = IInAppBillingService.Stub.asInterface(binder);
			boolean supported = false;
			try {
				// A null service or any failure of the call leaves supported false. Only an answer
				// of 0 counts as supported.
				supported = service != null && service.isBillingSupported(3, mContext.getPackageName(), "inapp") == 0;
			} catch (Exception e) {
				Log.w("PaymentsProvider: billing not reachable", e);
			}
			// Read once, so the null check and the call see the same observer even if
			// unregisterObserver runs in between.
			PaymentsObserver observer = mObserver;
			if (observer != null) {
				observer.onPaymentSupported(supported);
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
		}
	};

	public PaymentsProvider(Activity activity) {
		// The application context keeps the binding independent of the activity's lifetime; only
		// close ends it.
		mContext = activity.getApplicationContext();
	}

	public void registerObserver(PaymentsObserver observer) {
		mObserver = observer;
	}

	public void unregisterObserver() {
		mObserver = null;
	}

	/** What the payments are for (only RECHARGE, the balance). */
	public void setAction(PaymentAction action) {
		mAction = action;
	}

	/** Binds the billing service; false when there is none. The observer hears whether it takes payments. */
	public boolean isPaymentsSupported() {
		if (!mBound) {
			Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
			// bindService returns false when no such service exists. mBound then stays false and
			// the next call tries again.
			mBound = mContext.bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
		}
		return mBound;
	}

	public void close() {
		// Unbinds only after a successful bind, and resetting the flag makes a second close do
		// nothing.
		if (mBound) {
			mContext.unbindService(mConnection);
			mBound = false;
		}
	}
}
