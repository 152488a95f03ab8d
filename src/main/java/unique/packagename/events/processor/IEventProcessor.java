/*
 * Two hooks for the same check: one for a whole EventDataMap of a sync page, keyed by server id,
 * and one for a single event.
 */
package unique.packagename.events.processor;

import android.content.Context;

import unique.packagename.events.data.EventData;
import unique.packagename.events.sync.EventDataMap;

/**
 * Looks at events before they are stored: those of a sync page, or one that came by SIP.
 */
public interface IEventProcessor {

	void process(Context context, EventDataMap events);

	void process(Context context, EventData event);
}
