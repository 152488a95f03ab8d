package unique.packagename.events;

import android.net.Uri;

/**
 * Contract of the events table served by the app's content provider.
 */
public class EventsContract {

	public static final String AUTHORITY = "com.rinboo.sip.db.provider";

	public static final Uri AUTHORITY_URI = Uri.parse("content://" + AUTHORITY);

	public static class DataColumns {
		public static final Uri CONTENT_URI = Uri.withAppendedPath(AUTHORITY_URI, "events");
	}
}
