/*
 * Drives the media picker against a content provider registered under the MediaStore authority, so
 * the picker's queries return three fixed picture rows. The grid helper runs pending main-looper
 * work and lays the RecyclerView out before any view holder is looked up. The first test walks
 * from the album grid to a picture grid and reads the activity's result. The provider keeps every
 * cursor it hands out, so the second test can check that each query made on resume was closed
 * afterwards.
 */
package unique.packagename.features.gallery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import unique.packagename.R;

@RunWith(RobolectricTestRunner.class)
public class MediaPickerActivityTest {

	/** The device's pictures: two in the camera album, one saved, newest first. */
	public static class Pictures extends ContentProvider {
		/**
		 * Holds every cursor that query has returned, in order, so a test can count the queries
		 * and inspect each cursor once the activity is done with it.
		 */
		final List<Cursor> returned = new ArrayList<Cursor>();

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
			// The cursor takes the caller's projection as its columns, and each row below gives
			// four values in a fixed order; MatrixCursor.addRow throws IllegalArgumentException if
			// the projection does not have exactly four columns.
			MatrixCursor cursor = new MatrixCursor(projection);
			returned.add(cursor);
			cursor.addRow(new Object[] { "3", "Camera", "3000", "/sdcard/DCIM/c.jpg" });
			cursor.addRow(new Object[] { "2", "Saved", "2000", "/sdcard/Pics/b.jpg" });
			cursor.addRow(new Object[] { "1", "Camera", "1000", "/sdcard/DCIM/a.jpg" });
			return cursor;
		}

		public boolean onCreate() {
			return true;
		}

		public String getType(Uri uri) {
			return null;
		}

		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	private static RecyclerView grid(Activity activity) {
		// Runs work posted to the main looper, such as a finished load, before the grid is read.
		shadowOf(Looper.getMainLooper()).idle();
		RecyclerView grid = (RecyclerView) activity.findViewById(R.id.gallery_recycler);
		// A RecyclerView binds view holders only during layout; without this measure and the 480
		// by 2000 layout, findViewHolderForAdapterPosition would return null.
		grid.measure(0, 0);
		grid.layout(0, 0, 480, 2000);
		return grid;
	}

	@Test
	public void picksAPictureOfAnAlbum() {
		Robolectric.buildContentProvider(Pictures.class).create(MediaStore.AUTHORITY);
		MediaPickerActivity picker = Robolectric.buildActivity(MediaPickerActivity.class).setup().get();

		RecyclerView albums = grid(picker);
		assertEquals(3, albums.getAdapter().getItemCount());
		// Position 2 is expected to be the album holding the single saved picture, because the
		// next grid has one item and picking it returns the b.jpg path.
		albums.findViewHolderForAdapterPosition(2).itemView.performClick();
		RecyclerView pictures = grid(picker);
		assertEquals(1, pictures.getAdapter().getItemCount());
		pictures.findViewHolderForAdapterPosition(0).itemView.performClick();

		assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
		assertEquals("/sdcard/Pics/b.jpg", shadowOf(picker).getResultIntent().getData().getPath());
	}

	@Test
	public void eachResumeClosesItsMediaQuery() {
		Pictures pictures = Robolectric.buildContentProvider(Pictures.class).create(MediaStore.AUTHORITY).get();
		// setup() resumes once and pause().resume() resumes a second time, so two returned cursors
		// means one query per resume.
		Robolectric.buildActivity(MediaPickerActivity.class).setup().pause().resume();

		assertEquals(2, pictures.returned.size());
		for (Cursor cursor : pictures.returned) {
			assertTrue(cursor.isClosed());
		}
	}
}
