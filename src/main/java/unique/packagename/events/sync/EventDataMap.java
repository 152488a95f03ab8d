/*
 * Keys events by getSourceId, so a second event with the same server id replaces the first;
 * getSourceIdMap returns the live map, not a copy.
 */
package unique.packagename.events.sync;

import java.util.HashMap;
import java.util.Map;

import unique.packagename.events.data.EventData;

/**
 * Events of one download page, by their server id.
 */
public class EventDataMap {

	private final Map<Integer, EventData> mSourceIdMap = new HashMap<>();

	public void put(EventData data) {
		mSourceIdMap.put(data.getSourceId(), data);
	}

	public void delete(EventData data) {
		mSourceIdMap.remove(data.getSourceId());
	}

	public Map<Integer, EventData> getSourceIdMap() {
		return mSourceIdMap;
	}
}
