/*
 * Checks that DbExporter.dump writes a byte-for-byte copy of the app's database file, named
 * com.rinboo.sip, into the root of external storage.
 */
package unique.packagename.util;

import static org.junit.Assert.assertArrayEquals;

import android.content.ContentValues;
import android.os.Environment;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import unique.packagename.VippieApplication;
import unique.packagename.events.EventsContract;

@RunWith(RobolectricTestRunner.class)
public class DbExporterTest {

	@Test
	public void dumpCopiesTheDatabaseFileToExternalStorage() throws Exception {
		ContentValues values = new ContentValues();
		values.put("number", "48600100200");
		values.put("type", 3);
		// Inserting a row before the dump means the comparison is made on the file as it stands
		// after a write.
		VippieApplication.getContext().getContentResolver().insert(EventsContract.DataColumns.CONTENT_URI, values);
		File database = VippieApplication.getContext().getDatabasePath("com.rinboo.sip");

		DbExporter.dump("com.rinboo.sip");

		// Comparing the whole contents means a truncated or partial copy fails, and a missing copy
		// fails with an exception from readAllBytes.
		assertArrayEquals(Files.readAllBytes(database.toPath()),
				Files.readAllBytes(new File(Environment.getExternalStorageDirectory(), "com.rinboo.sip").toPath()));
	}
}
