/*
 * Checks that the test runtime starts the app's own application class, and that the helper's
 * database has an events table that stores a row and returns it by type.
 */
package unique.packagename.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import unique.packagename.VippieApplication;

@RunWith(RobolectricTestRunner.class)
public class DataProviderHelperTest {

	@Test
	public void applicationStartsAndDatabaseKeepsAnEvent() {
		assertTrue(RuntimeEnvironment.getApplication() instanceof VippieApplication);
		SQLiteDatabase db = new DataProviderHelper(VippieApplication.getContext()).getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put("number", "48600100200");
		values.put("type", 3);
		// Only number and type are given; every other column is left to the table.
		db.insert("events", null, values);
		Cursor cursor = db.query("events", new String[] { "number", "archived" }, "type=?",
				new String[] { "3" }, null, null, null);
		assertTrue(cursor.moveToFirst());
		assertEquals("48600100200", cursor.getString(0));
		// archived was never set, so this checks that it reads as 0 for a freshly inserted row.
		assertEquals(0, cursor.getInt(1));
		cursor.close();
	}
}
