/*
 * Serializes an EventsIdCollector into one JSON body, which makes the request a POST to
 * /events/upload.
 */
package unique.packagename.events.sync;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends the local changes an events sync collected: deletes, stars and thread archive states.
 */
public class EventsUploadHttpAction extends EventsHttpAction {

	public EventsUploadHttpAction(EventsIdCollector items) {
		super("upload", toJson(items));
	}

	private static JSONObject toJson(EventsIdCollector items) {
		try {
			JSONArray threads = new JSONArray();
			for (EventsIdCollector.Item item : items.thItems) {
				threads.put(new JSONObject().put("th_number", item.thNumber).put("th_type", item.thType)
						.put("state", item.state));
			}
			// E.g. one deletion and one unstar give
			// {"delete":[5],"star":[],"unstar":[7],"threads":[]}; empty lists go as empty arrays.
			return new JSONObject().put("delete", new JSONArray(items.idsToDelete))
					.put("star", new JSONArray(items.idsToStarred)).put("unstar", new JSONArray(items.idsToUnStarred))
					.put("threads", threads);
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}
}
