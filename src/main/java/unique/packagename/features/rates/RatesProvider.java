/*
 * Fetches one country's rates with a form post of login, password and "cc" to /rates.ashx. Each
 * call runs on its own thread named "Rates" and hands the result to the listener set by
 * setRatesProvider. request always returns entries, so the listener is told even when the request
 * fails.
 */
package unique.packagename.features.rates;

import android.content.Context;

import com.jalvatra.util.Log;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

import java.util.ArrayList;
import java.util.List;

import unique.packagename.VippieApplication;
import unique.packagename.http.FastPostHttp;
import unique.packagename.settings.AndroidSettings;

/**
 * Fetches the rates of a country (by its dialling code) from the web server's /rates.ashx on a
 * worker thread. A failed request gives empty rates, so no other country's rates stay shown.
 */
public class RatesProvider {

	private static final String RATES_LINK = "/rates.ashx";

	/**
	 * Read when each thread finishes, so a listener set after provideCountryRates still gets that
	 * answer; when it is null, the rates are dropped.
	 */
	private IRatesProvider mListener;

	public RatesProvider(Context context) {
	}

	public void setRatesProvider(IRatesProvider listener) {
		mListener = listener;
	}

	/**
	 * Every call starts a separate thread, so answers for several countries can arrive in any
	 * order.
	 */
	public void provideCountryRates(final String countryCode) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				RateEntries entries = request(countryCode);
				if (mListener != null) {
					mListener.onRates(entries);
				}
			}
		}, "Rates").start();
	}

	private RateEntries request(String countryCode) {
		AndroidSettings settings = VippieApplication.getSettings();
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("l", settings.getUserName()));
		params.add(new BasicNameValuePair("p", settings.getPassword()));
		params.add(new BasicNameValuePair("cc", countryCode));
		try {
			FastPostHttp.FullResponse response = new FastPostHttp().requestFullResponse(params, null,
					VippieApplication.getWAServersProvider().createUri(RATES_LINK), null);
			// Only a 200 answer is parsed. Other codes, exceptions and JSON errors are logged and
			// fall through to empty entries.
			if (response.httpResponse == 200) {
				return RateEntries.fromJson(response.body);
			}
			Log.w("RatesProvider " + countryCode + " answered " + response.httpResponse);
		} catch (Exception e) {
			Log.e("RatesProvider " + countryCode, e);
		}
		return new RateEntries();
	}
}
