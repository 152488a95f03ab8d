/*
 * Contract of a per-kind event factory: making EventData from scratch, a cursor row or another
 * event, finding stored matches, giving its SIP message parser and recording send outcomes.
 */
package unique.packagename.events.factory;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;

import java.util.List;

import unique.packagename.events.data.EventData;
import unique.packagename.events.data.parser.ISipMessageEventParser;

/**
 * Makes and finds the events of one kind.
 */
public interface IEventFactory {

	/** Outcome of sending an event by SIP. */
	enum Status {
		OK, FAILED
	}

	/**
	 * A blank event already set to this factory's type.
	 */
	EventData newData();

	EventData newData(Cursor cursor);

	/** A copy of the event, as this factory's kind. */
	EventData newData(EventData data);

	/** Stored events that are the same as the given one (same conf id or server id). */
	List<EventData> findMatched(ContentResolver resolver, EventData data);

	ISipMessageEventParser getParser();

	/** Records the outcome of sending the event. */
	void dispatchEventConf(Context context, EventData data, Status status, int statusCode);
}
