/*
 * Each check starts a new thread that fetches the balance and parses the JSON into a Balance and a
 * bonus list. It caches the Balance and then calls every registered listener on that same worker
 * thread. Any failure, whether from the request or a missing field, gives only onError and keeps
 * the earlier cached balance.
 */
package unique.packagename.features.balance;

import android.content.Context;

import com.jalvatra.settings.Settings;
import com.jalvatra.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

import unique.packagename.VippieApplication;
import unique.packagename.features.balance.bonus.BonusItem;
import unique.packagename.http.FastPostHttp;

/**
 * Asks the web server's /balance.ashx (form l, p) on a worker thread. Answer:
 * {"balance":"12.50","currency":"USD","bonus":[{"description":"...","minutes":30}]} (bonus optional).
 */
public class BalanceHandler implements IBalanceHandler {

	private static final String BALANCE_LINK = "/balance.ashx";

	/**
	 * Copy-on-write, so a listener may register or leave while the worker thread is iterating the
	 * list.
	 */
	private final List<IBalanceListener> mListeners = new CopyOnWriteArrayList<IBalanceListener>();
	/**
	 * Volatile, so getCurrentBalance on another thread sees the balance the worker stored.
	 */
	private volatile Balance mBalance;

	@Override
	public void check(Context context, OnAction action) {
		check(context, action, null);
	}

	@Override
	public void check(Context context, OnAction action, String extra) {
		// The context and extra are not used here.
		if (action == OnAction.ON_REGISTRATION && mBalance != null) {
			return;
		}
		new Thread(new Runnable() {
			@Override
			public void run() {
				fetch();
			}
		}).start();
	}

	private void fetch() {
		Settings settings = VippieApplication.getSettings();
		List<NameValuePair> form = new ArrayList<NameValuePair>();
		form.add(new BasicNameValuePair("l", settings.getUserName()));
		form.add(new BasicNameValuePair("p", settings.getPassword()));
		Balance balance;
		CopyOnWriteArrayList<BonusItem> bonus = new CopyOnWriteArrayList<BonusItem>();
		try {
			JSONObject answer = new JSONObject(new FastPostHttp().request(form,
					VippieApplication.getWAServersProvider().createUri(BALANCE_LINK)));
			// Sets the app-wide display currency before the amount is read, so every later Money
			// format uses this currency.
			Money.setCurrency(answer.getString("currency"));
			balance = new Balance(answer.getString("balance"), answer.getString("currency"));
			JSONArray items = answer.optJSONArray("bonus");
			// A missing or null bonus array leaves the list empty instead of failing.
			for (int i = 0; items != null && i < items.length(); i++) {
				JSONObject item = items.getJSONObject(i);
				bonus.add(new BonusItem(item.getString("description"), item.getInt("minutes")));
			}
		} catch (Exception e) {
			Log.w("BalanceHandler: no balance", e);
			for (IBalanceListener listener : mListeners) {
				listener.onError();
			}
			return;
		}
		mBalance = balance;
		// Each listener gets the balance first and then the bonus list.
		for (IBalanceListener listener : mListeners) {
			listener.onBalance(balance);
			listener.onBonus(bonus);
		}
	}

	@Override
	public void registerListener(IBalanceListener listener) {
		if (!mListeners.contains(listener)) {
			mListeners.add(listener);
		}
	}

	@Override
	public void unregisterListener(IBalanceListener listener) {
		mListeners.remove(listener);
	}

	@Override
	public Balance getCurrentBalance() {
		return mBalance;
	}
}
