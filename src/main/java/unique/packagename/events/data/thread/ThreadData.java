/*
 * A conversation keyed by number and type, holding its name, archive and sync state. It is read
 * from a threads cursor or built from an event, and written by a direct insert or as batch
 * operations. find and saveIfMissing query on the same number-and-type pair, and saveIfMissing
 * inserts only when that query finds nothing. updateTo merges server state into a local thread
 * before it is written back.
 */
package unique.packagename.events.data.thread;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.text.TextUtils;

import unique.packagename.events.ThreadsContract;

/**
 * One conversation (number and event type) with its name and archive state.
 */
public class ThreadData {

	/** What a thread coming from the server may do to an existing local one. */
	public enum Operation {
		INSERT, INSERT_OR_UPDATE
	}

	/**
	 * Stays 0 unless read from a cursor or set, and 0 makes getInsertOrUpdateOperation insert.
	 */
	private long mId;
	private String mNumber;
	private int mType;
	private String mName;
	private boolean mArchived;
	/**
	 * Set only from a cursor and cleared by updateTo, so a thread built from values is stored with
	 * th_sync 0.
	 */
	private boolean mSync;
	private Operation mAllowedOperation = Operation.INSERT;

	public ThreadData(String number, int type, String name, boolean archived, Operation allowedOperation) {
		mNumber = number;
		mType = type;
		mName = name;
		mArchived = archived;
		mAllowedOperation = allowedOperation;
	}

	/** Reads a row of {@link ThreadsContract.DataColumns#PROJECTION}. */
	public ThreadData(Cursor cursor) {
		// By position, so the cursor must follow PROJECTION's order: _id at 0 through th_sync at
		// 5.
		mId = cursor.getLong(0);
		mNumber = cursor.getString(1);
		mType = cursor.getInt(2);
		mName = cursor.getString(3);
		mArchived = cursor.getInt(4) > 0;
		mSync = cursor.getInt(5) > 0;
	}

	/** The first stored thread with this number and type, or null when none exists. */
	public static ThreadData find(ContentResolver resolver, String number, int type) {
		Cursor cursor = resolver.query(ThreadsContract.DataColumns.CONTENT_URI, ThreadsContract.DataColumns.PROJECTION,
				"th_number=? AND th_type=?", new String[] { number, Integer.toString(type) }, null);
		// When several rows match, only the first is taken. A null cursor counts as no thread.
		ThreadData thread = null;
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				thread = new ThreadData(cursor);
			}
			cursor.close();
		}
		return thread;
	}

	public long getId() {
		return mId;
	}

	public void setId(long id) {
		mId = id;
	}

	public String getNumber() {
		return mNumber;
	}

	public int getType() {
		return mType;
	}

	public String getName() {
		return mName;
	}

	public boolean isArchived() {
		return mArchived;
	}

	public Operation getAllowedOperation() {
		return mAllowedOperation;
	}

	/** Takes the server's archive state, and its name when it has one; the result needs no upload. */
	public void updateTo(ThreadData server) {
		mArchived = server.mArchived;
		// An empty or null server name keeps the local one: local "Team" with server "" stays
		// "Team".
		if (!TextUtils.isEmpty(server.mName)) {
			mName = server.mName;
		}
		mSync = false;
	}

	private ContentValues getValues() {
		ContentValues values = new ContentValues();
		// The id is not among the values; the update selects the row by it instead.
		values.put("th_number", mNumber);
		values.put("th_type", mType);
		values.put("th_name", mName);
		values.put("th_archive", mArchived ? 1 : 0);
		values.put("th_sync", mSync ? 1 : 0);
		return values;
	}

	/** Stores the thread unless one of its number and type is there already. */
	public void saveIfMissing(ContentResolver resolver) {
		Cursor cursor = resolver.query(ThreadsContract.DataColumns.CONTENT_URI, ThreadsContract.DataColumns.PROJECTION,
				"th_number=? AND th_type=?", new String[] { mNumber, Integer.toString(mType) }, null);
		// With a null cursor nothing is inserted.
		if (cursor != null) {
			if (!cursor.moveToFirst()) {
				resolver.insert(ThreadsContract.DataColumns.CONTENT_URI, getValues());
			}
			cursor.close();
		}
	}

	public ContentProviderOperation getInsertOperation() {
		return ContentProviderOperation.newInsert(ThreadsContract.DataColumns.CONTENT_URI).withValues(getValues())
				.build();
	}

	public ContentProviderOperation getUpdateOperation() {
		return ContentProviderOperation.newUpdate(ThreadsContract.DataColumns.CONTENT_URI).withValues(getValues())
				.withSelection("_id=?", new String[] { Long.toString(mId) }).build();
	}

	public ContentProviderOperation getInsertOrUpdateOperation() {
		return mId > 0 ? getUpdateOperation() : getInsertOperation();
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof ThreadData)) {
			return false;
		}
		ThreadData other = (ThreadData) o;
		// mId and mSync are left out, so a stored thread equals a server thread with the same
		// number, type, name and archive state.
		return mType == other.mType && mArchived == other.mArchived && TextUtils.equals(mNumber, other.mNumber)
				&& TextUtils.equals(mName, other.mName);
	}

	@Override
	public int hashCode() {
		// Uses only number and type, a subset of the fields equals compares, so equal threads
		// always share a hash.
		return (mNumber == null ? 0 : mNumber.hashCode()) * 31 + mType;
	}
}
