/*
 * GETs /events/threads, sending the given date as If-Modified-Since, and maps the returned JSON
 * array of threads into ThreadData objects keyed by number, each marked INSERT_OR_UPDATE.
 */
package unique.packagename.events.sync;

import com.jalvatra.util.Log;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unique.packagename.events.data.thread.ThreadData;
import unique.packagename.http.HttpActionResponse;

/**
 * Reads the archive states of the user's threads; the answer's object holds them by number.
 */
public class ThreadsDownloadHttpAction extends EventsHttpAction {

	public ThreadsDownloadHttpAction(String lastModified) {
		super("threads", null);
		mLastModDate = lastModified;
	}

	@Override
	public HttpActionResponse getActionResponse(String body, Map<String, String> headers) {
		try {
			JSONArray threads = new JSONArray(body);
			Map<String, ThreadData> map = new HashMap<>();
			for (int i = 0; i < threads.length(); i++) {
				JSONObject thread = threads.getJSONObject(i);
				// A later entry with the same number replaces the earlier one; th_name is optional
				// (null), and a missing or zero th_archive means not archived.
				map.put(thread.getString("th_number"), new ThreadData(thread.getString("th_number"),
						thread.getInt("th_type"), thread.optString("th_name", null), thread.optInt("th_archive") > 0,
						ThreadData.Operation.INSERT_OR_UPDATE));
			}
			return new HttpActionResponse(HttpActionResponse.Status.OK, map);
		} catch (JSONException e) {
			// Bad JSON fails the whole answer.
			Log.e("ThreadsDownloadHttpAction cannot read " + body, e);
			return new HttpActionResponse(HttpActionResponse.Status.FAIL, body);
		}
	}
}
