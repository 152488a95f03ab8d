/*
 * Holds one country's call and SMS rates as destination and price strings. fromJson builds both
 * lists from the server's answer, and read fills each one.
 */
package unique.packagename.features.rates;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * A country's rates: per destination, what a minute of a call and what an SMS costs.
 */
public class RateEntries {

	/**
	 * Both fields are text exactly as the server sent them; RatesListAdapter formats rate as
	 * money.
	 */
	public static class Entry {
		public final String destination;
		public final String rate;

		public Entry(String destination, String rate) {
			this.destination = destination;
			this.rate = rate;
		}
	}

	private final List<Entry> mCallRates = new ArrayList<Entry>();
	private final List<Entry> mSmsRates = new ArrayList<Entry>();

	/** From the server's answer {"calls":[{"destination","rate"}...],"sms":[...]}. */
	public static RateEntries fromJson(String json) throws JSONException {
		JSONObject object = new JSONObject(json);
		RateEntries entries = new RateEntries();
		// optJSONArray gives null for a missing key, and read then adds nothing. An answer without
		// "sms", for example, has an empty SMS list.
		read(object.optJSONArray("calls"), entries.mCallRates);
		read(object.optJSONArray("sms"), entries.mSmsRates);
		return entries;
	}

	private static void read(JSONArray array, List<Entry> into) throws JSONException {
		// An item lacking "destination" or "rate" throws JSONException out of fromJson, and the
		// entries read so far are dropped along with it.
		for (int i = 0; array != null && i < array.length(); i++) {
			JSONObject rate = array.getJSONObject(i);
			into.add(new Entry(rate.getString("destination"), rate.getString("rate")));
		}
	}

	public List<Entry> getCallRatesList() {
		return mCallRates;
	}

	public List<Entry> getSmsRatesList() {
		return mSmsRates;
	}
}
