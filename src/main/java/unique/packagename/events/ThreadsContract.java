/*
 * Gives the URIs and column list for conversation threads under the events authority, so the same
 * provider serves both. ThreadData reads rows of PROJECTION by position and looks threads up by
 * th_number and th_type.
 */
package unique.packagename.events;

import android.net.Uri;

/**
 * Contract of the threads and thread_params tables served by the app's content provider.
 */
public class ThreadsContract {

	public static class DataColumns {
		public static final Uri CONTENT_URI = Uri.withAppendedPath(EventsContract.AUTHORITY_URI, "threads");

		/** All columns in table order, named for databases whose upgrade added some at the end. */
		public static final String[] PROJECTION = { "_id", "th_number", "th_type", "th_name", "th_archive", "th_sync",
				"th_sync_finished", "th_last_modify_date", "th_data1", "th_data2", "th_data3", "th_data4", "th_data5",
				"th_data6" };
	}

	public static class ThreadsParamsColumns {
		public static final Uri CONTENT_URI = Uri.withAppendedPath(EventsContract.AUTHORITY_URI, "thread_params");
	}
}
