/*
 * Every public call goes through request. It fires onRequestStart on the caller's thread, then on
 * a new worker thread adds the user's credentials, posts to the web server and hands the status
 * and body to a per-call Answer. That Answer parses the JSON and reports to the listener.
 * onRequestEnd follows in a finally block, so it comes after every outcome, including errors. All
 * callbacks except onRequestStart run on the worker thread.
 */
package unique.packagename.features.did;

import android.content.Context;

import com.jalvatra.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unique.packagename.VippieApplication;
import unique.packagename.http.FastPostHttp;
import unique.packagename.settings.AndroidSettings;

/**
 * The numbers (DIDs) on sale and the user's own, from the web server, on a worker thread; each
 * request is framed by onRequestStart and onRequestEnd.
 */
public class DidOfferProvider {

	/**
	 * Parses one endpoint's answer; a JSONException it throws becomes onCommunicationError.
	 */
	private interface Answer {
		void onAnswer(int status, String body) throws JSONException;
	}

	private final IDidOfferProvider mListener;

	/**
	 * The context is not kept.
	 */
	public DidOfferProvider(Context context, IDidOfferProvider listener) {
		mListener = listener;
	}

	public void getNumbers() {
		// Each call builds a new field list, because request appends the credentials to it.
		request("/didnumbers.ashx", new ArrayList<NameValuePair>(), new Answer() {
			@Override
			public void onAnswer(int status, String body) throws JSONException {
				JSONArray numbers = new JSONArray(body);
				ArrayList<DidNumber> list = new ArrayList<DidNumber>();
				for (int i = 0; i < numbers.length(); i++) {
					list.add(new DidNumber(numbers.getJSONObject(i).getString("number")));
				}
				mListener.onNumbersList(list);
			}
		});
	}

	public void getCountries() {
		request("/didoffers.ashx", new ArrayList<NameValuePair>(), new Answer() {
			@Override
			public void onAnswer(int status, String body) throws JSONException {
				JSONArray offers = new JSONArray(body);
				// Grouping by country name in a TreeMap sorts the countries; for example
				// Poland/geographic, Germany/mobile, Poland/mobile gives Germany: [mobile],
				// Poland: [geographic, mobile].
				TreeMap<String, List<CountryOffer>> byCountry = new TreeMap<String, List<CountryOffer>>();
				for (int i = 0; i < offers.length(); i++) {
					JSONObject offer = offers.getJSONObject(i);
					CountryOffer countryOffer = new CountryOffer(offer.getString("iso"), offer.getString("country"),
							offer.getString("type"));
					// The first offer of a country opens its list; later ones append in server
					// order.
					if (!byCountry.containsKey(countryOffer.country)) {
						byCountry.put(countryOffer.country, new ArrayList<CountryOffer>());
					}
					byCountry.get(countryOffer.country).add(countryOffer);
				}
				TreeMap<String, CountryOffer[]> list = new TreeMap<String, CountryOffer[]>();
				for (String country : byCountry.keySet()) {
					list.put(country, byCountry.get(country).toArray(new CountryOffer[0]));
				}
				mListener.onCountryList(list);
			}
		});
	}

	public void getAreas(CountryOffer offer) {
		List<NameValuePair> fields = new ArrayList<NameValuePair>();
		fields.add(new BasicNameValuePair("iso", offer.iso));
		fields.add(new BasicNameValuePair("type", offer.type));
		// Same endpoint as the country list; the iso and type fields ask for that country's areas.
		request("/didoffers.ashx", fields, new Answer() {
			@Override
			public void onAnswer(int status, String body) throws JSONException {
				JSONArray areas = new JSONArray(body);
				ArrayList<AreaOffer> list = new ArrayList<AreaOffer>();
				for (int i = 0; i < areas.length(); i++) {
					JSONObject area = areas.getJSONObject(i);
					list.add(new AreaOffer(area.getString("id"), area.getString("name"), area.getString("price")));
				}
				mListener.onAreaList(list);
			}
		});
	}

	/** Buys a number of the area; the price is taken off the user's balance. */
	public void buy(AreaOffer area) {
		List<NameValuePair> fields = new ArrayList<NameValuePair>();
		fields.add(new BasicNameValuePair("id", area.id));
		request("/didbuy.ashx", fields, new Answer() {
			@Override
			public void onAnswer(int status, String body) throws JSONException {
				// Only the purchase sees non-200 statuses: 402 means too little funds, and any
				// other code is an unknown error.
				if (status == 200) {
					mListener.onBuyResponse(new DidNumber(new JSONObject(body).getString("number")));
				} else if (status == 402) {
					mListener.onBuyErrorNoFounds();
				} else {
					mListener.onBuyErrorUnknown();
				}
			}
		});
	}

	/** Answers other than 200 are a communication error, unless the request is a purchase. */
	private void request(final String link, final List<NameValuePair> fields, final Answer answer) {
		mListener.onRequestStart();
		new Thread(new Runnable() {
			@Override
			public void run() {
				AndroidSettings settings = VippieApplication.getSettings();
				// Credentials are appended on the worker thread, after the caller's own fields.
				fields.add(new BasicNameValuePair("l", settings.getUserName()));
				fields.add(new BasicNameValuePair("p", settings.getPassword()));
				try {
					FastPostHttp.FullResponse response = new FastPostHttp().requestFullResponse(fields, null,
							VippieApplication.getWAServersProvider().createUri(link), null);
					// For other endpoints a non-200 answer never reaches the Answer, so their
					// parsers may assume success.
					if (response.httpResponse == 200 || link.equals("/didbuy.ashx")) {
						answer.onAnswer(response.httpResponse, response.body);
					} else {
						Log.w("DidOfferProvider " + link + " answered " + response.httpResponse);
						mListener.onCommunicationError();
					}
				} catch (Exception e) {
					Log.e("DidOfferProvider " + link, e);
					mListener.onCommunicationError();
				} finally {
					// Runs after success and failure alike, so a progress indicator always stops.
					mListener.onRequestEnd();
				}
			}
		}, "DidOffers").start();
	}
}
