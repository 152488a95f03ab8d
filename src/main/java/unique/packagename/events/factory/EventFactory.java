/*
 * Builds EventData objects of one class for one event type and optional subtypes, and finds stored
 * copies of an event in the events provider; EventFactoryProvider picks a factory by handles, and
 * all newData variants start from the typed blank instance before filling it.
 */
package unique.packagename.events.factory;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import unique.packagename.events.EventsContract;
import unique.packagename.events.data.EventData;
import unique.packagename.events.data.parser.ISipMessageEventParser;
import unique.packagename.events.data.parser.SipMessageEventParser;

/**
 * The factory of one event type and, when given, subtypes, making events of one class.
 */
public class EventFactory implements IEventFactory {

	private final Class<? extends EventData> mDataClass;
	private final int mType;
	private final int[] mSubtypes;
	private final ISipMessageEventParser mParser;

	public EventFactory(Class<? extends EventData> dataClass, int type, int... subtypes) {
		mDataClass = dataClass;
		mType = type;
		mSubtypes = subtypes;
		mParser = new SipMessageEventParser(type, subtypes);
	}

	/**
	 * A listed subtype matches only with the factory's type; a factory without subtypes takes
	 * every subtype of its type. E.g. the TYPE_MESSAGE factory with SUBTYPE_VOICE and
	 * SUBTYPE_AUDIO refuses other message subtypes, which are left to the plain TYPE_MESSAGE one.
	 */
	boolean handles(int type, int subtype) {
		for (int handled : mSubtypes) {
			if (handled == subtype) {
				return type == mType;
			}
		}
		return type == mType && mSubtypes.length == 0;
	}

	@Override
	public EventData newData() {
		try {
			// Needs a public no-argument constructor on the class; reflection failures become
			// IllegalStateException. The type gets the first listed subtype, or 0 without any.
			EventData data = mDataClass.newInstance();
			data.setType(mType, mSubtypes.length > 0 ? mSubtypes[0] : 0);
			return data;
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	@Override
	public EventData newData(Cursor cursor) {
		EventData data = newData();
		data.read(cursor);
		return data;
	}

	@Override
	public EventData newData(EventData source) {
		EventData data = newData();
		data.copyFrom(source);
		return data;
	}

	@Override
	public List<EventData> findMatched(ContentResolver resolver, EventData data) {
		String selection;
		String[] args;
		// Lookup key by priority: the conf id when set, else a positive server id, else number,
		// type and timestamp together.
		if (!TextUtils.isEmpty(data.getConfId())) {
			selection = "conf_id=?";
			args = new String[] { data.getConfId() };
		} else if (data.getSourceId() > 0) {
			selection = "source_id=?";
			args = new String[] { Integer.toString(data.getSourceId()) };
		} else {
			selection = "number=? AND type=? AND timestamp=?";
			args = new String[] { data.getNumber(), Integer.toString(data.getType()),
					Long.toString(data.getTimestamp()) };
		}
		List<EventData> matched = new ArrayList<>();
		Cursor cursor = resolver.query(EventsContract.DataColumns.CONTENT_URI, EventsContract.DataColumns.PROJECTION,
				selection, args, null);
		if (cursor != null) {
			while (cursor.moveToNext()) {
				matched.add(newData(cursor));
			}
			cursor.close();
		}
		return matched;
	}

	@Override
	public ISipMessageEventParser getParser() {
		return mParser;
	}

	@Override
	public void dispatchEventConf(Context context, EventData data, Status status, int statusCode) {
		// OK marks the event sent and clears its error; anything else marks it failed with the
		// code as text, e.g. 408 becomes "408".
		data.setState(status == Status.OK ? EventsContract.STATE_SENT : EventsContract.STATE_FAILED);
		data.setError(status == Status.OK ? null : Integer.toString(statusCode));
		data.save(context);
	}
}
