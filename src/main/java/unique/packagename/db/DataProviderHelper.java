/*
 * Creates and migrates the local SQLite store of events, threads and per-thread parameters through
 * SQLiteOpenHelper. A new database goes through onCreate to createTables, which builds the full
 * current schema in one pass. An older database goes through onUpgrade, which adds the columns and
 * the table introduced at each later version. The CREATE strings already hold every column the
 * ALTER strings add, so a fresh install and an upgraded database end with the same columns.
 * clearAllData does not use this helper's handle; it deletes rows through the content resolver.
 */
package unique.packagename.db;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import unique.packagename.events.EventsContract;
import unique.packagename.events.ThreadsContract;

/**
 * Helper which helps in upgrading and creating the database during normal app
 * start.
 * 
 */
public class DataProviderHelper extends SQLiteOpenHelper {
	private static final String TAG = "DataProviderHelper";
	/**
	 * Current events schema; it already includes data_replay, flags, archived and
	 * transferredBytes, the columns onUpgrade adds to databases created at older versions.
	 */
	public static final String DATABASE_CREATE_EVENTS_TABLE = "CREATE TABLE events (_id integer primary key, "
			+ "source_id integer, conf_id text, number text not null, display_name text, "
			+ "gc_from text, type integer, subtype integer, timestamp integer, date integer, "
			+ "mod_timestamp integer, "
			+ "process_timestamp integer, direction integer, state integer, "
			+ "pay integer, sync integer, dirty integer, priority integer, new integer, "
			+ "star integer, deleted integer, "
			+ "archived"
			+ " integer DEFAULT 0, error text, flags integer, size integer, "
			+ "transferredBytes"
			+ " integer, data_replay text,"
			+ " data1 text,data2 text,data3 text,data4 text,data5 text,"
			+ "data6 text,data7 text);";

	/**
	 * The index statements run only from createTables, after the events table exists, since an
	 * index cannot be created on a missing table.
	 */
	public static final String DATABASE_CREATE_EVENTS_NUMBER_INDEX = "CREATE INDEX event_numer_idx ON events(number);";

	public static final String DATABASE_CREATE_EVENTS_SOURCE_ID_INDEX = "CREATE INDEX event_source_idx ON events(source_id);";

	public static final String DATABASE_CREATE_EVENTS_CONF_ID_INDEX = "CREATE INDEX event_conf_idx ON events(conf_id);";

	public static final String DATABASE_CREATE_EVENTS_TYPE_INDEX = "CREATE INDEX event_type_idx ON events(type);";

	public static final String DATABASE_CREATE_EVENTS_SUBTYPE_INDEX = "CREATE INDEX event_subtype_idx ON events(subtype);";

	public static final String DATABASE_CREATE_EVENTS_DIRTY_INDEX = "CREATE INDEX event_dirty_idx ON events(dirty);";

	/**
	 * Current threads schema, already holding th_sync, th_data3 to th_data6, th_sync_finished and
	 * th_last_modify_date, which onUpgrade adds to older databases.
	 */
	public static final String DATABASE_CREATE_THREADS_TABLE = "CREATE TABLE threads (_id integer primary key, "
			+ "th_number text not null, th_type integer, th_name text, th_archive integer,"
			+ " th_sync integer, th_sync_finished integer, th_last_modify_date text, th_data1 text,"
			+ "th_data2 text,th_data3 text,th_data4 text,th_data5 text,th_data6 text);";

	/**
	 * Composite index on number then type, so lookups filtering on th_number, alone or together
	 * with th_type, can use it.
	 */
	public static final String DATABASE_CREATE_THREADS_NUMBER_TYPE_INDEX = "CREATE INDEX thread_number_type_idx "
			+ "ON threads(th_number,th_type);";

	/**
	 * Each row points at a threads row through thread_id; the same statement serves createTables
	 * and the upgrade step for stored versions 2 and lower, since those databases lack this table.
	 */
	public static final String DATABASE_CREATE_THREAD_PARAMS_TABLE = "CREATE TABLE thread_params "
			+ "(_id integer primary key, "
			+ "thread_id integer not null, "
			+ "mime_type integer not null,"
			+ " th_pa_data1 text, th_pa_data2 text, th_pa_data3 text,"
			+ "th_pa_data4 text,th_pa_data5 text,th_pa_data6 text,"
			+ "FOREIGN KEY(thread_id) REFERENCES threads(_id ));";

	/**
	 * Each ALTER adds one column to an existing table; SQLite rejects it if the column is already
	 * there, and onUpgrade catches and logs that failure.
	 */
	public static final String DATABASE_ALTER_THREADS_SYNC = "ALTER TABLE threads ADD COLUMN "
			+ "th_sync" + " integer ";

	public static final String DATABASE_ALTER_THREADS_DATA3 = "ALTER TABLE threads ADD COLUMN "
			+ "th_data3" + " text ";

	public static final String DATABASE_ALTER_THREADS_DATA4 = "ALTER TABLE threads ADD COLUMN "
			+ "th_data4" + " text ";

	public static final String DATABASE_ALTER_THREADS_DATA5 = "ALTER TABLE threads ADD COLUMN "
			+ "th_data5" + " text ";

	public static final String DATABASE_ALTER_THREADS_DATA6 = "ALTER TABLE threads ADD COLUMN "
			+ "th_data6" + " text ";

	public static final String DATABASE_ALTER_EVENT_DATA_REPLAY = "ALTER TABLE events ADD COLUMN "
			+ "data_replay" + " text ";

	public static final String DATABASE_ALTER_EVENT_DATA_FLAGS = "ALTER TABLE events ADD COLUMN "
			+ "flags" + " integer ";

	/**
	 * The DEFAULT 0 gives rows that existed before the upgrade a value of 0 rather than null,
	 * matching the default in the CREATE statement.
	 */
	public static final String DATABASE_ALTER_EVENT_DATA_ARCHIVED = "ALTER TABLE events ADD COLUMN "
			+ "archived" + " integer DEFAULT 0 ";

	public static final String DATABASE_ALTER_EVENT_DATA_TRANSFERRED_BYTES = "ALTER TABLE events ADD COLUMN "
			+ "transferredBytes" + " integer ";

	/**
	 * Adds th_last_modify_date to the threads table.
	 */
	public static final String DATABASE_ALTER_EVENT_LAST_MODIFY_DATE_FLAGS = "ALTER TABLE threads ADD COLUMN "
			+ "th_last_modify_date" + " text ";

	/**
	 * Adds th_sync_finished to the threads table; rows present at upgrade time receive 1.
	 */
	public static final String DATABASE_ALTER_EVENT_FINISHED_SYNC_FLAGS = "ALTER TABLE threads ADD COLUMN "
			+ "th_sync_finished"
			+ " integer DEFAULT 1 ";

	/**
	 * SQLiteOpenHelper compares the version 4 given here with the stored one: it calls onCreate
	 * when the file is new and onUpgrade when the stored version is lower; null selects the
	 * default cursor factory.
	 */
	public DataProviderHelper(Context context) {
		super(context, "com.rinboo.sip", null, 4);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		createTables(db);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		Log.i(TAG, String.format("DataProviderHelper - onUpgrade: %d -> %d",
				oldVersion, newVersion));
		// The version checks are cumulative: from 1 to 4 all three blocks run in order, from 2 to
		// 4 the last two, and from 3 to 4 only the last.
		if (oldVersion <= 1 && newVersion > 1) {
			// Each statement has its own try so that one failure, such as a column that already
			// exists, is logged and the remaining steps still run; onUpgrade then returns normally
			// and the helper records the new version.
			try {
				db.execSQL(DATABASE_ALTER_EVENT_DATA_REPLAY);
			} catch (SQLException e) {
				Log.e(TAG, "add column replay", e);
			}
		}
		if (oldVersion <= 2 && newVersion > 2) {
			try {
				db.execSQL(DATABASE_ALTER_EVENT_DATA_FLAGS);
			} catch (SQLException e) {
				Log.e(TAG, "add column flags", e);
			}
			try {
				db.execSQL(DATABASE_ALTER_EVENT_DATA_ARCHIVED);
			} catch (SQLException e) {
				Log.e(TAG, "add column ARCHIVED", e);
			}
			try {
				db.execSQL(DATABASE_ALTER_EVENT_DATA_TRANSFERRED_BYTES);
			} catch (SQLException e) {
				Log.e(TAG, "add column TRANSFERRED_BYTES", e);
			}
			try {
				db.execSQL(DATABASE_ALTER_THREADS_SYNC);
			} catch (SQLException e) {
				Log.e(TAG, "add column TRANSFERRED_BYTES", e);
			}
			try {
				db.execSQL(DATABASE_ALTER_THREADS_DATA3);
			} catch (SQLException e) {
				Log.e(TAG, "add column DATA3", e);
			}
			try {
				db.execSQL(DATABASE_ALTER_THREADS_DATA4);
			} catch (SQLException e) {
				Log.e(TAG, "add column DATA4", e);
			}
			try {
				db.execSQL(DATABASE_ALTER_THREADS_DATA5);
			} catch (SQLException e) {
				Log.e(TAG, "add column DATA5", e);
			}
			try {
				db.execSQL(DATABASE_ALTER_THREADS_DATA6);
			} catch (SQLException e) {
				Log.e(TAG, "add column DATA6", e);
			}
			// The upgrade also creates the thread_params table here, because databases at version
			// 2 or lower were created without it.
			try {
				db.execSQL(DATABASE_CREATE_THREAD_PARAMS_TABLE);
			} catch (SQLException e) {
				Log.e(TAG, "execute DATABASE_CREATE_THREAD_PARAMS_TABLE", e);
			}
		}
		// Step to version 4: two columns added to threads.
		if (oldVersion <= 3 && newVersion > 3) {
			try {
				db.execSQL(DATABASE_ALTER_EVENT_FINISHED_SYNC_FLAGS);
			} catch (SQLException e) {
				Log.e(TAG, "add column th_sync_finished", e);
			}
			try {
				db.execSQL(DATABASE_ALTER_EVENT_LAST_MODIFY_DATE_FLAGS);

			} catch (SQLException e) {
				Log.e(TAG, "add column th_last_modify_date", e);
			}

		}

	}

	/**
	 * Each index is created right after its table, since it needs the table to exist; any failure
	 * here propagates out of onCreate.
	 */
	private void createTables(SQLiteDatabase db) {
		db.execSQL(DATABASE_CREATE_EVENTS_TABLE);
		db.execSQL(DATABASE_CREATE_EVENTS_NUMBER_INDEX);
		db.execSQL(DATABASE_CREATE_EVENTS_SOURCE_ID_INDEX);
		db.execSQL(DATABASE_CREATE_EVENTS_CONF_ID_INDEX);
		db.execSQL(DATABASE_CREATE_EVENTS_TYPE_INDEX);
		db.execSQL(DATABASE_CREATE_EVENTS_SUBTYPE_INDEX);
		db.execSQL(DATABASE_CREATE_EVENTS_DIRTY_INDEX);
		db.execSQL(DATABASE_CREATE_THREADS_TABLE);
		db.execSQL(DATABASE_CREATE_THREAD_PARAMS_TABLE);
		db.execSQL(DATABASE_CREATE_THREADS_NUMBER_TYPE_INDEX);
	}

	@Override
	public synchronized void close() {
		super.close();
	}

	/**
	 * Deletes the rows of events, threads and thread params through their content URIs, passing no
	 * selection and no selection arguments, and works from any Context without opening this
	 * helper.
	 */
	public static void clearAllData(Context context) {
		// clear events, threads and thread params
		context.getContentResolver().delete(EventsContract.DataColumns.CONTENT_URI,
				null, null);
		context.getContentResolver().delete(ThreadsContract.DataColumns.CONTENT_URI,
				null, null);
		context.getContentResolver().delete(
				ThreadsContract.ThreadsParamsColumns.CONTENT_URI, null, null);
	}
}
