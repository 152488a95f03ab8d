/*
 * Defines the balance feature: check starts a fetch, registered listeners receive onBalance and
 * onBonus or onError, and getCurrentBalance reads the cached result.
 */
package unique.packagename.features.balance;

import android.content.Context;

import java.util.concurrent.CopyOnWriteArrayList;

import unique.packagename.features.balance.bonus.BonusItem;

/**
 * Fetches the signed-in user's balance and tells the registered listeners (on a worker thread).
 */
public interface IBalanceHandler {

	enum OnAction {
		/** Always asks the server. */
		REFRESH,
		/** Asks the server only while no balance is known yet. */
		ON_REGISTRATION
	}

	interface IBalanceListener {
		void onBalance(Balance balance);

		/**
		 * Empty when the answer listed no bonus.
		 */
		void onBonus(CopyOnWriteArrayList<BonusItem> bonus);

		void onError();
	}

	void check(Context context, OnAction action);

	/**
	 * extra carries caller data for an implementation; BalanceHandler ignores it.
	 */
	void check(Context context, OnAction action, String extra);

	void registerListener(IBalanceListener listener);

	void unregisterListener(IBalanceListener listener);

	/** The last balance fetched; null before the first. */
	Balance getCurrentBalance();
}
