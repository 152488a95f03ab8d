/*
 * Each check starts a named worker thread that posts login, password and number to the rate
 * endpoint and turns a 200 JSON answer into a RateInfo. The result is posted through a main-looper
 * Handler, so every listener is called on the main thread with the same outcome. Listeners get
 * onCheckRate on success and onError when request returned null.
 */
package unique.packagename.features.checkrate;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.jalvatra.util.Log;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import unique.packagename.VippieApplication;
import unique.packagename.http.FastPostHttp;

/**
 * Asks the web server's /checkrate.ashx on a worker thread; a failed or refused request gives
 * onError.
 */
public class CheckRateHandler implements ICheckRateHandler {

	private static final String CHECK_RATE_LINK = "/checkrate.ashx";

	/**
	 * Copy-on-write, so listeners may change while the main thread walks the list.
	 */
	private final List<ICheckRateListener> mListeners = new CopyOnWriteArrayList<ICheckRateListener>();
	/**
	 * Bound to the main looper, so results land on the main thread whichever thread built this
	 * handler.
	 */
	private final Handler mHandler = new Handler(Looper.getMainLooper());

	@Override
	public void registerListener(ICheckRateListener listener) {
		// Adding the same listener twice is ignored, so it is called once per answer.
		if (!mListeners.contains(listener)) {
			mListeners.add(listener);
		}
	}

	@Override
	public void unregisterListener(ICheckRateListener listener) {
		mListeners.remove(listener);
	}

	@Override
	public void check(Context context, final String user, final String password, final String number) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				final RateInfo rateInfo = request(user, password, number);
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						// The list is read when the post runs, so a listener registered while the
						// request was in flight still receives it.
						for (ICheckRateListener listener : mListeners) {
							if (rateInfo != null) {
								listener.onCheckRate(rateInfo);
							} else {
								listener.onError();
							}
						}
					}
				});
			}
		}, "CheckRate").start();
	}

	private RateInfo request(String user, String password, String number) {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("login", user));
		params.add(new BasicNameValuePair("password", password));
		params.add(new BasicNameValuePair("number", number));
		try {
			FastPostHttp.FullResponse response = new FastPostHttp().requestFullResponse(params, null,
					VippieApplication.getWAServersProvider().createUri(CHECK_RATE_LINK), null);
			if (response.httpResponse != 200) {
				Log.w("CheckRateHandler " + number + " answered " + response.httpResponse);
				return null;
			}
			JSONObject json = new JSONObject(response.body);
			RateInfo rateInfo = new RateInfo();
			rateInfo.mPrefix = number;
			// optString gives an empty string for a missing key, so a partial answer still
			// succeeds.
			rateInfo.mDestination = json.optString("destination");
			rateInfo.mRate = json.optString("rate");
			rateInfo.mSmsRate = json.optString("smsrate");
			rateInfo.mDuration = json.optString("duration");
			return rateInfo;
		} catch (Exception e) {
			Log.e("CheckRateHandler " + number, e);
			return null;
		}
	}
}
