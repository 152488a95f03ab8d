package unique.packagename.events;

import android.net.Uri;

/**
 * Contract of the threads and thread_params tables served by the app's content provider.
 */
public class ThreadsContract {

	public static class DataColumns {
		public static final Uri CONTENT_URI = Uri.withAppendedPath(EventsContract.AUTHORITY_URI, "threads");
	}

	public static class ThreadsParamsColumns {
		public static final Uri CONTENT_URI = Uri.withAppendedPath(EventsContract.AUTHORITY_URI, "thread_params");
	}
}
