/*
 * Keeps raw contacts and data rows in an in-memory SQLite database and serves them through three
 * views. The names view pairs each contact with its structured-name text, view_data adds contact,
 * account and display columns to every data row, and view_contacts lists each contact that has at
 * least one phone row. query maps the requested URI onto one of these tables, insert gives each
 * new raw contact its own contact, and update merges two raw contacts. Every write notifies the
 * URI's observers, and install registers the provider under the contacts authority so the app's
 * resolver reaches it.
 */
package unique.packagename.contacts;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;

import org.robolectric.Robolectric;

/**
 * The device's contacts provider for the tests (the host has none): raw contacts joined into
 * contacts (one each, or as aggregation exceptions keep them together) and their data rows, in
 * memory, with the columns the app reads.
 */
public class PhoneBook extends ContentProvider {

	private SQLiteDatabase mDb;

	public static PhoneBook install() {
		return Robolectric.setupContentProvider(PhoneBook.class, ContactsContract.AUTHORITY);
	}

	/** Adds a contact with a name and numbers; its contact id. */
	public long add(String name, String... numbers) {
		long raw = ContentUris.parseId(insert(ContactsContract.RawContacts.CONTENT_URI, new ContentValues()));
		insertData(raw, StructuredName.CONTENT_ITEM_TYPE, name);
		for (String number : numbers) {
			insertData(raw, Phone.CONTENT_ITEM_TYPE, number);
		}
		return raw;
	}

	private void insertData(long raw, String mimetype, String data1) {
		ContentValues values = new ContentValues();
		values.put("raw_contact_id", raw);
		values.put("mimetype", mimetype);
		values.put("data1", data1);
		insert(ContactsContract.Data.CONTENT_URI, values);
	}

	@Override
	public boolean onCreate() {
		// create(null) opens a fresh in-memory database, so every installed phone book starts
		// empty.
		mDb = SQLiteDatabase.create(null);
		mDb.execSQL("CREATE TABLE raw_contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, contact_id INTEGER,"
				+ " account_type TEXT, account_name TEXT)");
		mDb.execSQL("CREATE TABLE data (_id INTEGER PRIMARY KEY AUTOINCREMENT, raw_contact_id INTEGER,"
				+ " mimetype TEXT, data1 TEXT, data2 TEXT, data3 TEXT)");
		mDb.execSQL("CREATE VIEW names AS SELECT r.contact_id AS cid, d.data1 AS name FROM data d JOIN raw_contacts r"
				+ " ON d.raw_contact_id = r._id WHERE d.mimetype = '" + StructuredName.CONTENT_ITEM_TYPE + "'");
		mDb.execSQL("CREATE VIEW view_data AS SELECT d.*, r.contact_id, r.account_type, r.account_name,"
				+ " n.name AS display_name, n.name AS sort_key, NULL AS photo_thumb_uri FROM data d"
				+ " JOIN raw_contacts r ON d.raw_contact_id = r._id LEFT JOIN names n ON n.cid = r.contact_id");
		// DISTINCT keeps one row per contact however many numbers it has, and a contact with no
		// phone row is absent, which is why has_phone_number can be the constant 1.
		mDb.execSQL("CREATE VIEW view_contacts AS SELECT DISTINCT contact_id AS _id, display_name, sort_key,"
				+ " photo_thumb_uri, contact_id AS lookup, NULL AS contact_status, 1 AS has_phone_number FROM view_data"
				+ " WHERE mimetype = '" + Phone.CONTENT_ITEM_TYPE + "'");
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
		// Only the first path segment picks the table: contacts reads view_contacts, raw_contacts
		// stays as it is, and data, data/phones or any other path reads view_data.
		String table = uri.getPathSegments().get(0);
		if (table.equals("raw_contacts") && uri.getPathSegments().size() > 1) {
			// For a single raw contact, the id from the URI replaces whatever selection the caller
			// gave.
			selection = "_id = " + ContentUris.parseId(uri);
		} else if (uri.getPath().equals("/data/phones")) {
			// The caller's selection is bracketed so that an OR inside it cannot escape the phone
			// filter.
			selection = "mimetype = '" + Phone.CONTENT_ITEM_TYPE + "'" + (selection == null ? "" : " AND (" + selection + ")");
		}
		table = table.equals("contacts") ? "view_contacts" : table.equals("raw_contacts") ? table : "view_data";
		return mDb.query(table, projection, selection, args, null, null, sortOrder);
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		String table = uri.getPathSegments().get(0);
		// The null-column hack lets an empty ContentValues, as add passes, still insert a row.
		long id = mDb.insert(table, "account_type", values);
		if (table.equals("raw_contacts")) {
			// Each new raw contact starts as its own contact; for example, raw 4 gets contact_id
			// 4.
			mDb.execSQL("UPDATE raw_contacts SET contact_id = _id WHERE _id = " + id);
		}
		getContext().getContentResolver().notifyChange(uri, null);
		return ContentUris.withAppendedId(uri, id);
	}

	/**
	 * Ignores the URI, selection and args, and always reports one row. For example, with
	 * raw_contact_id1 5 and raw_contact_id2 7, raw 7 takes contact_id 5, and view_contacts then
	 * shows a single contact 5.
	 */
	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] args) {
		// only aggregation exceptions: the second raw contact joins the first one's contact
		mDb.execSQL("UPDATE raw_contacts SET contact_id = (SELECT contact_id FROM raw_contacts WHERE _id = ?) WHERE _id = ?",
				new Object[] { values.getAsLong("raw_contact_id1"), values.getAsLong("raw_contact_id2") });
		getContext().getContentResolver().notifyChange(uri, null);
		return 1;
	}

	@Override
	public int delete(Uri uri, String selection, String[] args) {
		String table = uri.getPathSegments().get(0);
		// Data rows are deleted first: the subquery finds raw ids with the same selection and
		// args, and it would find nothing once the raw contacts were gone.
		if (table.equals("raw_contacts")) {
			mDb.delete("data", "raw_contact_id IN (SELECT _id FROM raw_contacts WHERE " + selection + ")", args);
		}
		int count = mDb.delete(table, selection, args);
		getContext().getContentResolver().notifyChange(uri, null);
		return count;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}
}
