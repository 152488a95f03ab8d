/*
 * Keeps one process-wide manager whose rate and balance handlers are built on first request and
 * then reused, so every caller shares the same listeners and cached balance. The lazy getters are
 * synchronized, so two threads never build two handlers.
 */
package unique.packagename.features;

import android.app.Activity;

import unique.packagename.features.balance.BalanceHandler;
import unique.packagename.features.balance.IBalanceHandler;
import unique.packagename.features.checkrate.CheckRateHandler;
import unique.packagename.features.checkrate.ICheckRateHandler;
import unique.packagename.payment.PaymentsProvider;

/**
 * Holds the app's feature handlers, each made on first use.
 */
public class FeaturesManager {

	private static FeaturesManager sInstance;

	private ICheckRateHandler mCheckRateHandler;
	private IBalanceHandler mBalanceHandler;

	public static synchronized FeaturesManager getInstance() {
		if (sInstance == null) {
			sInstance = new FeaturesManager();
		}
		return sInstance;
	}

	public synchronized ICheckRateHandler getCheckRateHandler() {
		if (mCheckRateHandler == null) {
			mCheckRateHandler = new CheckRateHandler();
		}
		return mCheckRateHandler;
	}

	public synchronized IBalanceHandler getBalanceHandler() {
		if (mBalanceHandler == null) {
			mBalanceHandler = new BalanceHandler();
		}
		return mBalanceHandler;
	}

	/**
	 * Not cached: each call builds a new provider bound to the given activity.
	 */
	public PaymentsProvider getPaymentsProvider(Activity activity) {
		return new PaymentsProvider(activity);
	}

	/** Drops the handlers and what they hold (a new process, a logout). */
	public static synchronized void release() {
		// The handlers live in the instance, so the next getInstance starts with new, empty ones.
		sInstance = null;
	}
}
