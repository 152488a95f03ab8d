/*
 * getRoot resolves the HIDDEN and PUBLIC roots, getFolder creates sub folders on demand, and init
 * prepares both roots. updateMediaContentProvider asks the media scanner to index one event's
 * file.
 */
package unique.packagename.util;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.os.Environment;
import android.text.TextUtils;

import java.io.File;
import java.io.IOException;

import unique.packagename.R;
import unique.packagename.VippieApplication;
import unique.packagename.events.data.EventData;

/**
 * The app's folders on the external storage: HIDDEN ones (kept out of the gallery) under the app's
 * own files folder, PUBLIC ones under a folder named after the app.
 */
public class StorageUtils {

	public enum StorageType {
		HIDDEN, PUBLIC
	}

	/** Creates the folders and keeps the hidden ones out of the media scan. */
	public static void init(Context context) {
		File hidden = getRoot(context, StorageType.HIDDEN);
		hidden.mkdirs();
		try {
			// A .nomedia file makes the media scanner skip the hidden folder, and an existing one
			// is left as it is.
			new File(hidden, ".nomedia").createNewFile();
		} catch (IOException e) {
			com.jalvatra.util.Log.e("StorageUtils: no .nomedia", e);
		}
		getRoot(context, StorageType.PUBLIC).mkdirs();
	}

	public static String getFolder(String subFolder) {
		return getFolder(subFolder, StorageType.HIDDEN);
	}

	/** Path of the sub folder (created if missing), ending with "/". */
	public static String getFolder(String subFolder, StorageType type) {
		// Uses the application context, so callers need none, and the trailing "/" lets them
		// append a file name: "attachments/" gives ".../attachments/".
		File folder = new File(getRoot(VippieApplication.getContext(), type), subFolder);
		folder.mkdirs();
		return folder.getAbsolutePath() + "/";
	}

	/** Lets the gallery see the event's file (data3, else its attachment id in the public folder). */
	public static void updateMediaContentProvider(Context context, EventData data) {
		String path = data.getData("data3");
		if (TextUtils.isEmpty(path)) {
			path = getFolder("attachments/", StorageType.PUBLIC) + data.getData("data2");
		}
		// No MIME types and no callback are given, and the scan itself runs asynchronously.
		MediaScannerConnection.scanFile(context, new String[] { path }, null, null);
	}

	private static File getRoot(Context context, StorageType type) {
		if (type == StorageType.PUBLIC) {
			return new File(Environment.getExternalStorageDirectory(), context.getString(R.string.app_name));
		}
		// getExternalFilesDir returns null when external storage isn't available, and the internal
		// files folder is used instead.
		File dir = context.getExternalFilesDir(null);
		return dir != null ? dir : context.getFilesDir();
	}
}
