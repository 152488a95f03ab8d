/*
 * Holds one event row as a ContentValues keyed by column name. The row can be filled from a
 * cursor, from a server JSON object or from a parcel. It is written back to the provider directly
 * or as batch operations. Subclasses chosen by the factories add typed accessors over the same
 * map. Saving a new row also stores its thread when missing, and saveForProcessing marks the row
 * dirty before it wakes the events service. SIP_COLUMNS decide what a SIP body carries, while
 * LOCAL_COLUMNS keep device-only state out of anything read from the server.
 */
package unique.packagename.events.data;

import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.jalvatra.sip.SipFormattedUri;
import com.jalvatra.sip.SipUri;

import java.util.Calendar;
import java.util.Iterator;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

import unique.packagename.command.CommandProvider;
import unique.packagename.events.EventsContract;
import unique.packagename.events.data.thread.ThreadData;
import unique.packagename.events.service.EventsService;
import unique.packagename.util.StorageUtils;

/**
 * One call, voicemail, message or group chat event: a row of the events table, held by column name.
 */
public class EventData implements Parcelable {

	/** Columns that stay on this device: never sent in a SIP message nor taken from the server. */
	private static final String[] LOCAL_COLUMNS = { "_id", "sync", "dirty", "process_timestamp", "transferredBytes",
			"data3", "data5" };

	/** Columns a SIP MESSAGE carries; number and direction come from its sender. */
	private static final String[] SIP_COLUMNS = { "conf_id", "gc_from", "type", "subtype", "size", "data1", "data2",
			"data4", "data6", "data7" };

	/** Flags: the attachment was saved to public storage; the whole attachment is to be downloaded. */
	public static final int FLAG_PUBLIC = 1;
	public static final int FLAG_DOWNLOAD_FULL_CONTENT = 2;

	/**
	 * All state lives here. The getters read a missing column as 0, or as -1 for source_id.
	 * Columns absent from the map are left out of inserts and updates.
	 */
	protected final ContentValues mValues = new ContentValues();

	public EventData() {
		// Matches what getSourceId reports for a missing column, so a new event and one without
		// the column agree.
		mValues.put("source_id", -1);
	}

	/** Reads a row of {@link EventsContract.DataColumns#PROJECTION} (or the joined projection). */
	public EventData(Cursor cursor) {
		// Does not call this(), so source_id comes only from the cursor.
		read(cursor);
	}

	/** An event as the server sends it: a JSON object keyed by column name. */
	public EventData(JSONObject json) throws JSONException {
		this();
		for (Iterator<String> keys = json.keys(); keys.hasNext();) {
			String key = keys.next();
			// Keys outside PROJECTION are dropped, and so are local ones, so a server object
			// cannot set _id, dirty or sync.
			if (isColumn(key) && !isLocal(key)) {
				Object value = json.get(key);
				if (value instanceof Boolean) {
					// Booleans become 1 or 0 so the getters that test > 0, such as isNew and
					// isDeleted, work on them.
					mValues.put(key, (Boolean) value ? 1 : 0);
				} else if (value instanceof Number) {
					mValues.put(key, ((Number) value).longValue());
				} else if (value != JSONObject.NULL) {
					mValues.put(key, value.toString());
				}
			}
		}
		// Recomputes date in this device's time zone from the received timestamp, overwriting any
		// date the server sent. A missing timestamp gives 0 and the day of the epoch.
		setTimestamp(getTimestamp());
	}

	public void read(Cursor cursor) {
		// Reads by position, so the cursor must start with PROJECTION's columns in that order, as
		// the joined projection does. Extra columns such as th_name or row_count are ignored here.
		String[] columns = EventsContract.DataColumns.PROJECTION;
		for (int i = 0; i < columns.length; i++) {
			switch (cursor.getType(i)) {
			case Cursor.FIELD_TYPE_NULL:
				mValues.putNull(columns[i]);
				break;
			case Cursor.FIELD_TYPE_INTEGER:
				mValues.put(columns[i], cursor.getLong(i));
				break;
			// Text and any type other than null or integer is kept as a string.
			default:
				mValues.put(columns[i], cursor.getString(i));
			}
		}
	}

	private static boolean isColumn(String key) {
		for (String column : EventsContract.DataColumns.PROJECTION) {
			if (column.equals(key)) {
				return true;
			}
		}
		return false;
	}

	private static boolean isLocal(String key) {
		for (String column : LOCAL_COLUMNS) {
			if (column.equals(key)) {
				return true;
			}
		}
		return false;
	}

	private long getLong(String column) {
		// Numeric strings are converted by getAsLong, and a missing column gives 0.
		Long value = mValues.getAsLong(column);
		return value == null ? 0 : value;
	}

	public long getId() {
		return getLong("_id");
	}

	public int getSourceId() {
		Long value = mValues.getAsLong("source_id");
		return value == null ? -1 : value.intValue();
	}

	public String getConfId() {
		return mValues.getAsString("conf_id");
	}

	public void setConfId(String confId) {
		mValues.put("conf_id", confId);
	}

	public String getNumber() {
		return mValues.getAsString("number");
	}

	public void setNumber(String number) {
		mValues.put("number", number);
	}

	/** The other side: the number (or group chat id), external when reached through the gateway. */
	public SipFormattedUri getRemoteSipUri() {
		return new SipFormattedUri(new SipUri(getNumber(), "", getDisplayName(), ""), isPay());
	}

	public String getDisplayName() {
		return mValues.getAsString("display_name");
	}

	public void setDisplayName(String displayName) {
		mValues.put("display_name", displayName);
	}

	public int getType() {
		return (int) getLong("type");
	}

	public int getSubtype() {
		return (int) getLong("subtype");
	}

	public void setType(int type, int subtype) {
		mValues.put("type", type);
		mValues.put("subtype", subtype);
	}

	public long getTimestamp() {
		return getLong("timestamp");
	}

	/** Sets the time and the start of its day, which call lists group by. */
	public void setTimestamp(long timestamp) {
		// A timestamp at 14:35 gives a date at midnight of the same day in the default time zone.
		Calendar day = Calendar.getInstance();
		day.setTimeInMillis(timestamp);
		day.set(Calendar.HOUR_OF_DAY, 0);
		day.set(Calendar.MINUTE, 0);
		day.set(Calendar.SECOND, 0);
		day.set(Calendar.MILLISECOND, 0);
		mValues.put("timestamp", timestamp);
		mValues.put("date", day.getTimeInMillis());
	}

	public long getTimestampDate() {
		return getLong("date");
	}

	public int getDirection() {
		return (int) getLong("direction");
	}

	public void setDirection(int direction) {
		mValues.put("direction", direction);
	}

	public boolean isIncoming() {
		// Missed calls count as incoming, while outgoing and failed ones do not.
		return getDirection() == EventsContract.DIRECTION_INCOMING || getDirection() == EventsContract.DIRECTION_MISSED;
	}

	public int getState() {
		return (int) getLong("state");
	}

	public void setState(int state) {
		mValues.put("state", state);
	}

	public boolean isPay() {
		return getLong("pay") > 0;
	}

	public boolean isNew() {
		return getLong("new") > 0;
	}

	public void setIsNew(boolean isNew) {
		mValues.put("new", isNew ? 1 : 0);
	}

	public boolean isDeleted() {
		return getLong("deleted") > 0;
	}

	public int getFlags() {
		return (int) getLong("flags");
	}

	public void setFlags(int flags) {
		mValues.put("flags", flags);
	}

	public void addFlag(int flag) {
		mValues.put("flags", getFlags() | flag);
	}

	public void setError(String error) {
		mValues.put("error", error);
	}

	public String getData(String column) {
		return mValues.getAsString(column);
	}

	public void setData(String column, String value) {
		mValues.put(column, value);
	}

	/** The attachment's local file: data3 when it was made here, else where its download goes. */
	public String resolveOrigPath() {
		String path = getData("data3");
		if (TextUtils.isEmpty(path)) {
			// With no data3, the path is the attachments folder (public when FLAG_PUBLIC is set,
			// else hidden) followed by data2.
			path = StorageUtils.getFolder("attachments/", (getFlags() & FLAG_PUBLIC) != 0
					? StorageUtils.StorageType.PUBLIC : StorageUtils.StorageType.HIDDEN) + getData("data2");
		}
		return path;
	}

	/** Saved and waiting for the events service (sending, upload or download). */
	public boolean isPendingTransaction() {
		return getLong("dirty") > 0;
	}

	public void setPending(boolean pending) {
		mValues.put("dirty", pending ? 1 : 0);
	}

	/** A server event that carries a command instead of a conversation item. */
	public boolean isCommand() {
		return CommandProvider.getCommand(-1).matchTo(getData("data1"));
	}

	/** Worth keeping: it belongs to someone and has a known kind. */
	public boolean isEligibleToSave() {
		// Events with no number, or with type 0 because the column is missing, are not kept.
		return !TextUtils.isEmpty(getNumber()) && getType() > 0;
	}

	public ThreadData getThread() {
		// INSERT means this thread may only be added, never overwrite a stored one.
		return new ThreadData(getNumber(), getType(), getDisplayName(), getLong("archived") > 0,
				ThreadData.Operation.INSERT);
	}

	/** Body of the SIP MESSAGE that carries this event: its shared columns as JSON. */
	public String getSipFormatedBody() {
		JSONObject json = new JSONObject();
		try {
			for (String key : SIP_COLUMNS) {
				// Unset or null columns are left out of the body.
				if (mValues.get(key) != null) {
					json.put(key, mValues.get(key));
				}
			}
		} catch (JSONException e) {
			// Rethrown unchecked so callers need not handle JSONException.
			throw new IllegalStateException(e);
		}
		return json.toString();
	}

	/** Takes every value of the other event but the row id. */
	public void update(EventData other) {
		// The id is read before putAll, because the other event's _id would overwrite it. If this
		// row is 12 and other holds 40, the result keeps 12. If this event has no id, _id is
		// removed, so storing it inserts a new row.
		long id = getId();
		mValues.putAll(other.mValues);
		if (id > 0) {
			mValues.put("_id", id);
		} else {
			mValues.remove("_id");
		}
	}

	/** Takes the server's state of this event; the row then holds nothing left to upload. */
	public void updateSync(EventData server) {
		update(server);
		// The server's values are now stored as they are, so nothing is left to upload.
		mValues.put("sync", 0);
	}

	/** Copies the other event whole, row id included (a factory's newData(EventData)). */
	public void copyFrom(EventData other) {
		// Unlike update, the other event's _id replaces this one's.
		mValues.putAll(other.mValues);
	}

	/** Inserts a new row, updates a stored one, or removes a stored one the server deleted. */
	public ContentProviderOperation getContentProviderOperation() {
		Uri uri = EventsContract.DataColumns.CONTENT_URI;
		// An id of 0 or a missing one means insert. The deleted check comes after, so it applies
		// only to stored rows.
		if (getId() <= 0) {
			return ContentProviderOperation.newInsert(uri).withValues(getValuesToStore()).build();
		}
		String[] id = { Long.toString(getId()) };
		if (isDeleted()) {
			return ContentProviderOperation.newDelete(uri).withSelection("_id=?", id).build();
		}
		return ContentProviderOperation.newUpdate(uri).withValues(getValuesToStore()).withSelection("_id=?", id)
				.build();
	}

	private ContentValues getValuesToStore() {
		// A copy, so removing _id leaves mValues intact. The id only ever goes into the selection,
		// never into the values.
		ContentValues values = new ContentValues(mValues);
		values.remove("_id");
		return values;
	}

	/** Writes the row now (insert or update, a new one into its thread); returns the row id. */
	public long save(Context context) {
		if (getId() > 0) {
			context.getContentResolver().update(EventsContract.DataColumns.CONTENT_URI, getValuesToStore(), "_id=?",
					new String[] { Long.toString(getId()) });
		} else {
			Uri uri = context.getContentResolver().insert(EventsContract.DataColumns.CONTENT_URI, getValuesToStore());
			// When insert returns null, _id stays unset, getId gives 0 and no thread is stored.
			if (uri != null) {
				// The provider's returned URI ends with the new row's id.
				mValues.put("_id", Long.parseLong(uri.getLastPathSegment()));
				// Only new rows reach this, so an update never stores a thread.
				getThread().saveIfMissing(context.getContentResolver());
			}
		}
		return getId();
	}

	/** Writes to its row only the values that differ from stored (the row as read before), so that others' writes stay. */
	public void saveChanges(Context context, EventData stored) {
		ContentValues values = getValuesToStore();
		// Iterates over a copy of the keys so entries can be removed inside the loop.
		for (String key : values.keySet().toArray(new String[0])) {
			// Boxed values are compared by type as well as value. A state read from a cursor is a
			// Long 1, while setState(1) puts an Integer 1. These differ here, so that column is
			// still written.
			if (Objects.equals(values.get(key), stored.mValues.get(key))) {
				values.remove(key);
			}
		}
		// When nothing changed, no provider call is made.
		if (values.size() > 0) {
			context.getContentResolver().update(EventsContract.DataColumns.CONTENT_URI, values, "_id=?",
					new String[] { Long.toString(getId()) });
		}
	}

	/** Stores the event as waiting and wakes the events service, which sends, uploads or downloads it. */
	public void saveForProcessing(Context context) {
		// Marked dirty and stamped before the save, and the service is started only after, so it
		// finds the stored row waiting.
		setPending(true);
		mValues.put("process_timestamp", System.currentTimeMillis());
		save(context);
		EventsService.startService(context);
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + mValues;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Class name goes first so CREATOR can rebuild the same subclass.
		dest.writeString(getClass().getName());
		mValues.writeToParcel(dest, flags);
	}

	public static final Creator<EventData> CREATOR = new Creator<EventData>() {
		@Override
		public EventData createFromParcel(Parcel source) {
			EventData data;
			try {
				// Every subclass needs a public no-argument constructor, as
				// AudioAttachmentEventData and CallEventData have. An unknown class or constructor
				// becomes an IllegalStateException.
				data = (EventData) Class.forName(source.readString()).newInstance();
			} catch (ReflectiveOperationException e) {
				throw new IllegalStateException(e);
			}
			// Only the values map travels in the parcel. Subclass fields such as CallEventData's
			// row count come back at their defaults.
			data.mValues.putAll(ContentValues.CREATOR.createFromParcel(source));
			return data;
		}

		@Override
		public EventData[] newArray(int size) {
			return new EventData[size];
		}
	};
}
