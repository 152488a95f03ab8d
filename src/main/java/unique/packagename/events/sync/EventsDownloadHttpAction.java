/*
 * Builds the GET request for one range of changed events and turns the JSON answer into an
 * EventDataMap, each event converted to its factory's class, with the count as the response's
 * first string result.
 */
package unique.packagename.events.sync;

import android.content.Context;

import com.jalvatra.util.Log;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unique.packagename.events.data.EventData;
import unique.packagename.events.factory.EventFactoryProvider;
import unique.packagename.events.factory.IEventFactory;
import unique.packagename.http.HttpActionResponse;

/**
 * Reads the events changed since the last sync, one range of them at a time. The answer's first
 * result is how many changed; its object the range's events by server id.
 */
public class EventsDownloadHttpAction extends EventsHttpAction {

	private final boolean mFirstSync;
	/**
	 * Both are 0 until setRange is called.
	 */
	private int mStart;
	private int mEnd;

	public EventsDownloadHttpAction(Context context, boolean firstSync) {
		super("download", null);
		mFirstSync = firstSync;
	}

	public void setRange(int start, int end) {
		mStart = start;
		mEnd = end;
	}

	public void setLastModDate(String lastModDate) {
		mLastModDate = lastModDate;
	}

	/** A first sync leaves out the events deleted before it. */
	@Override
	public String getUrl() {
		// E.g. range 0 to 50 on a first sync gives .../download?from=0&to=50&first=1.
		return super.getUrl() + "?from=" + mStart + "&to=" + mEnd + (mFirstSync ? "&first=1" : "");
	}

	@Override
	public HttpActionResponse getActionResponse(String body, Map<String, String> headers) {
		try {
			JSONObject json = new JSONObject(body);
			JSONArray events = json.getJSONArray("events");
			EventDataMap map = new EventDataMap();
			for (int i = 0; i < events.length(); i++) {
				EventData data = new EventData(events.getJSONObject(i));
				IEventFactory factory = EventFactoryProvider.getFactoryByType(data.getType(), data.getSubtype());
				// Unknown kinds stay plain EventData; a later event with the same server id
				// replaces an earlier one in the map.
				map.put(factory == null ? data : factory.newData(data));
			}
			return new HttpActionResponse(HttpActionResponse.Status.OK,
					new String[] { Integer.toString(json.getInt("count")) }, map);
		} catch (JSONException e) {
			Log.e("EventsDownloadHttpAction cannot read " + body, e);
			return new HttpActionResponse(HttpActionResponse.Status.FAIL, body);
		}
	}
}
