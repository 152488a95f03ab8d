/*
 * Checks that rendering a search result row does not leave a file descriptor open on a thumbnail
 * file. The test writes a small JPEG into the temp folder, gives the adapter one FoundUser built
 * from JSON, and renders row 0. It then scans this process's open descriptors for that file.
 */
package unique.packagename.features.search;

import static org.junit.Assert.assertFalse;

import android.content.Context;
import android.graphics.Bitmap;
import android.widget.FrameLayout;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import unique.packagename.util.StorageUtils;

@RunWith(RobolectricTestRunner.class)
public class SearchListAdapterTest {

	/** Whether this process holds a file descriptor on the file (Linux). */
	private static boolean isOpen(File file) throws IOException {
		for (File fd : new File("/proc/self/fd").listFiles()) {
			// Each entry in /proc/self/fd is a symbolic link to the file it holds open, so its
			// target is compared with the canonical path. A descriptor closed between listing and
			// reading makes readSymbolicLink throw, and that entry is skipped.
			try {
				if (Files.readSymbolicLink(fd.toPath()).toString().equals(file.getCanonicalPath())) {
					return true;
				}
			} catch (IOException closedMeanwhile) {
			}
		}
		return false;
	}

	@Test
	public void aRowWithAnAvatarLeavesItsThumbnailClosed() throws Exception {
		File thumbnail = new File(StorageUtils.getFolder("temp/") + "anna_thumbnail.jpg");
		// Try-with-resources closes this stream before the adapter runs, so any descriptor still
		// open afterwards was opened during getView.
		try (FileOutputStream out = new FileOutputStream(thumbnail)) {
			Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		Context context = RuntimeEnvironment.getApplication();
		SearchListAdapter adapter = new SearchListAdapter(context, SearchListAdapter.TYPE_VIPPIE_ID);
		ArrayList<FoundUser> found = new ArrayList<FoundUser>();
		found.add(new FoundUser(new JSONObject().put("l", "anna")));
		adapter.setEntries(found);

		adapter.getView(0, null, new FrameLayout(context));
		assertFalse(isOpen(thumbnail));
	}
}
