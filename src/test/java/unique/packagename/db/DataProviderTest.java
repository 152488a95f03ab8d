/*
 * Exercises the app's events content provider through the resolver. Three events of types 1, 2 and
 * 3 go in through the general events URI and are then counted through the per-kind URIs. They are
 * also joined with a thread row, updated and deleted, and finally wiped by the application's data
 * clearing. A content observer on the message URI checks that inserts notify it.
 */
package unique.packagename.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import unique.packagename.VippieApplication;
import unique.packagename.events.EventsContract;
import unique.packagename.events.ThreadsContract;

@RunWith(RobolectricTestRunner.class)
public class DataProviderTest {

	private final ContentResolver resolver = VippieApplication.getContext().getContentResolver();

	private Uri insert(Uri uri, String number, int type, int isNew) {
		ContentValues values = new ContentValues();
		values.put("number", number);
		values.put("type", type);
		values.put("new", isNew);
		return resolver.insert(uri, values);
	}

	private int count(Uri uri, String selection) {
		Cursor cursor = resolver.query(uri, EventsContract.DataColumns.PROJECTION, selection, null, null);
		int count = cursor.getCount();
		cursor.close();
		return count;
	}

	@Test
	public void eventsAreInsertedQueriedUpdatedAndDeletedByUri() {
		// A one-element array lets the anonymous observer set a flag that the test can read.
		final boolean[] messagesChanged = { false };
		// Passes only if an insert through the general events URI reaches observers of the message
		// URI.
		resolver.registerContentObserver(EventsContract.Message.CONTENT_URI, true, new ContentObserver(null) {
			@Override
			public void onChange(boolean selfChange) {
				messagesChanged[0] = true;
			}
		});
		Uri call = insert(EventsContract.DataColumns.CONTENT_URI, "111", 1, 1);
		insert(EventsContract.DataColumns.CONTENT_URI, "222", 2, 0);
		Uri message = insert(EventsContract.DataColumns.CONTENT_URI, "333", 3, 1);
		assertTrue(messagesChanged[0]);

		assertEquals(3, count(EventsContract.DataColumns.CONTENT_URI, null));
		// From the three rows, the call URI counts the type 1 row, calls with voicemails counts
		// types 1 and 2, and the message URI with number 333 finds the type 3 row.
		assertEquals(1, count(EventsContract.Call.CONTENT_URI, null));
		assertEquals(2, count(EventsContract.Call.CONTENT_CALLS_WITH_VOICEMAILS_URI, null));
		assertEquals(1, count(EventsContract.Message.CONTENT_URI, "number='333'"));
		assertEquals(0, count(EventsContract.GroupChat.CONTENT_URI, null));
		// The string overload appends the message's id, so the item URI returns just that row.
		assertEquals(1, count(EventsContract.DataColumns.CONTENT_URI + "/" + ContentUris.parseId(message)));

		ContentValues thread = new ContentValues();
		thread.put("th_number", "333");
		thread.put("th_type", 3);
		thread.put("th_name", "Carol");
		resolver.insert(ThreadsContract.DataColumns.CONTENT_URI, thread);
		// The thread shares the message's number and type. The filter new > 0 keeps the two events
		// inserted with new set to 1, and ordering by _id puts the message last.
		Cursor joined = resolver.query(EventsContract.DataColumns.CONTENT_JOIN_URI,
				EventsContract.DataColumns.JOINED_PROJECTION, "new > 0", null, "_id");
		assertEquals(2, joined.getCount());
		joined.moveToLast();
		assertEquals(ContentUris.parseId(message), joined.getLong(0));
		assertEquals(3, joined.getInt(6));
		// The first column past PROJECTION's length holds the thread name, so the joined
		// projection places the thread columns after the event columns.
		assertEquals("Carol", joined.getString(EventsContract.DataColumns.PROJECTION.length));
		joined.close();

		ContentValues read = new ContentValues();
		read.put("new", 0);
		// There is only one message, so an unfiltered update of the message URI changes one row;
		// the voicemail URI has no row with number 333.
		assertEquals(1, resolver.update(EventsContract.Message.CONTENT_URI, read, null, null));
		assertEquals(0, resolver.update(EventsContract.VoiceMail.CONTENT_URI, read, "number='333'", null));
		// Deleting through the item URI that insert returned removes the call, so the call and
		// voicemail count drops from 2 to 1.
		assertEquals(1, resolver.delete(call, null, null));
		assertEquals(1, count(EventsContract.Call.CONTENT_CALLS_WITH_VOICEMAILS_URI, null));

		VippieApplication.clearData(VippieApplication.getContext());
		assertEquals(0, count(EventsContract.DataColumns.CONTENT_URI, null));
	}

	private int count(String uri) {
		return count(Uri.parse(uri), null);
	}
}
