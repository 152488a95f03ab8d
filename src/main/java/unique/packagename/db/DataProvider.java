/*
 * Maps each EventsContract and ThreadsContract URI to a match code through sMatcher. From that
 * code it picks a table, and where() adds the URI's type limit and trailing row id to the caller's
 * selection. Every insert, update or delete that changes rows notifies all URIs, and query cursors
 * watch their own URI so they refresh. applyBatch wraps the per-operation calls in one database
 * transaction.
 */
package unique.packagename.db;

import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.OperationApplicationException;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.text.TextUtils;

import java.util.ArrayList;

import unique.packagename.events.EventsContract;
import unique.packagename.events.ThreadsContract;

/**
 * Serves the events, threads and thread_params tables of DataProviderHelper under the
 * EventsContract and ThreadsContract URIs; the URIs of one event type see only that type.
 */
public class DataProvider extends ContentProvider {

	/** Match codes: indexes of URIS. */
	private static final int EVENTS_JOIN = 1;
	/**
	 * Codes 7 and 8 point to the threads tables; every other code uses the events table.
	 */
	private static final int THREADS = 7;
	private static final int THREAD_PARAMS = 8;

	/** By match code: the URI, and for the event URIs the types it covers. */
	private static final Uri[] URIS = { EventsContract.DataColumns.CONTENT_URI,
			EventsContract.DataColumns.CONTENT_JOIN_URI, EventsContract.Call.CONTENT_URI,
			EventsContract.Call.CONTENT_CALLS_WITH_VOICEMAILS_URI, EventsContract.VoiceMail.CONTENT_URI,
			EventsContract.Message.CONTENT_URI, EventsContract.GroupChat.CONTENT_URI,
			ThreadsContract.DataColumns.CONTENT_URI, ThreadsContract.ThreadsParamsColumns.CONTENT_URI };
	/**
	 * Indexed by match code, so Call gets "1", calls with voicemails "1,2", VoiceMail "2", Message
	 * "3" and GroupChat "4". Codes 0 and 1, and 7 and 8 past the end, get no type limit.
	 */
	private static final String[] TYPES = { null, null, "1", "1,2", "2", "3", "4" };

	/**
	 * A LEFT join, so events without a matching thread still appear, with null thread columns.
	 */
	private static final String JOIN_TABLES = "events LEFT OUTER JOIN threads ON (th_number=number AND th_type=type)";

	private static final UriMatcher sMatcher = new UriMatcher(UriMatcher.NO_MATCH);

	static {
		for (int i = 0; i < URIS.length; i++) {
			// The leading "/" is dropped, and each path is registered bare and with "/#". Both
			// forms give the same code, so where() tells them apart by counting path segments.
			sMatcher.addURI(EventsContract.AUTHORITY, URIS[i].getPath().substring(1), i);
			sMatcher.addURI(EventsContract.AUTHORITY, URIS[i].getPath().substring(1) + "/#", i);
		}
	}

	private DataProviderHelper mHelper;

	@Override
	public boolean onCreate() {
		mHelper = new DataProviderHelper(getContext());
		return true;
	}

	private static int match(Uri uri) {
		int match = sMatcher.match(uri);
		// UriMatcher returns NO_MATCH, which is -1, for an unknown uri.
		if (match < 0) {
			throw new IllegalArgumentException("Unknown uri " + uri);
		}
		return match;
	}

	private static String table(int match) {
		return match == THREADS ? "threads" : match == THREAD_PARAMS ? "thread_params" : "events";
	}

	/** The selection with the URI's own limits: its event types and a row id at its end. */
	private static String where(Uri uri, int match, String selection) {
		StringBuilder where = new StringBuilder();
		if (match < TYPES.length && TYPES[match] != null) {
			where.append("type IN (").append(TYPES[match]).append(")");
		}
		// For example, the Call URI plus "/5" has one more segment and gives "type IN (1) AND
		// _id=5". The join's id is written as events._id because the join reads more than one
		// table.
		if (uri.getPathSegments().size() > URIS[match].getPathSegments().size()) {
			where.append(where.length() > 0 ? " AND " : "").append(match == EVENTS_JOIN ? "events._id=" : "_id=")
					.append(ContentUris.parseId(uri));
		}
		// The caller's clause goes in parentheses so its ORs cannot get past the URI's limits: "a
		// OR b" becomes "type IN (1) AND (a OR b)".
		if (!TextUtils.isEmpty(selection)) {
			where = where.length() > 0 ? where.append(" AND (").append(selection).append(")") : where.append(selection);
		}
		// null means no WHERE, which covers all rows.
		return where.length() > 0 ? where.toString() : null;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		int match = match(uri);
		SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
		builder.setTables(match == EVENTS_JOIN ? JOIN_TABLES : table(match));
		Cursor cursor = builder.query(mHelper.getReadableDatabase(), projection, where(uri, match, selection),
				selectionArgs, null, null, sortOrder);
		// Refreshes this cursor when notifyChange reports any change.
		cursor.setNotificationUri(getContext().getContentResolver(), uri);
		return cursor;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		int match = match(uri);
		if (match == EVENTS_JOIN) {
			throw new IllegalArgumentException("Read-only uri " + uri);
		}
		// The type column is not set from the URI, so the values must carry it. insertOrThrow
		// throws instead of returning -1.
		long id = mHelper.getWritableDatabase().insertOrThrow(table(match), null, values);
		notifyChange();
		// The returned uri is the URI for the match code plus the new row id, which later
		// single-row calls accept.
		return ContentUris.withAppendedId(URIS[match], id);
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		int match = match(uri);
		int count = mHelper.getWritableDatabase().update(table(match), values, where(uri, match, selection),
				selectionArgs);
		// Observers are told only when at least one row changed.
		if (count > 0) {
			notifyChange();
		}
		return count;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		int match = match(uri);
		int count = mHelper.getWritableDatabase().delete(table(match), where(uri, match, selection), selectionArgs);
		if (count > 0) {
			notifyChange();
		}
		return count;
	}

	/** A batch is applied whole or not at all. */
	@Override
	public ContentProviderResult[] applyBatch(ArrayList<ContentProviderOperation> operations)
			throws OperationApplicationException {
		SQLiteDatabase db = mHelper.getWritableDatabase();
		// super.applyBatch calls this provider's insert, update and delete, which use the same
		// helper database, so they join this transaction. Any exception skips
		// setTransactionSuccessful, and endTransaction then rolls everything back.
		db.beginTransaction();
		try {
			ContentProviderResult[] results = super.applyBatch(operations);
			db.setTransactionSuccessful();
			return results;
		} finally {
			db.endTransaction();
		}
	}

	/** Observers of every events and threads URI hear of each change. */
	private void notifyChange() {
		// Every change, even to a single type, notifies all nine URIs without requesting a network
		// sync.
		for (Uri uri : URIS) {
			getContext().getContentResolver().notifyChange(uri, null, false);
		}
	}

	@Override
	public String getType(Uri uri) {
		// The MIME type comes from the table name, so every URI gives a "dir" type, even a
		// single-row one.
		return "vnd.android.cursor.dir/vnd.com.rinboo.sip." + table(match(uri));
	}
}
