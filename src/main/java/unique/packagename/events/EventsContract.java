/*
 * Defines the content URIs, column names and integer codes that callers use to read and write
 * event rows. Every URI hangs off AUTHORITY_URI, and the per-type URIs are nested under the events
 * URI. EventData reads a cursor by position, so it depends on the column order in PROJECTION.
 * JOINED_PROJECTION adds two thread columns for the join URI.
 */
package unique.packagename.events;

import android.net.Uri;

/**
 * Contract of the events table served by the app's content provider.
 */
public class EventsContract {

	public static final String AUTHORITY = "com.rinboo.sip.db.provider";

	/**
	 * Root of every URI in this file, and of the ThreadsContract URIs too, so one provider serves
	 * both events and threads.
	 */
	public static final Uri AUTHORITY_URI = Uri.parse("content://" + AUTHORITY);

	/** Event types (column type). */
	public static final int TYPE_CALL = 1;
	public static final int TYPE_VOICEMAIL = 2;
	public static final int TYPE_MESSAGE = 3;
	public static final int TYPE_GROUP_CHAT = 4;

	/** Message subtypes (column subtype); 2, 3, 4 and 6 are media kept in the gallery. */
	public static final int SUBTYPE_TEXT = 1;
	public static final int SUBTYPE_IMAGE = 2;
	public static final int SUBTYPE_VIDEO = 3;
	public static final int SUBTYPE_AUDIO = 4;
	public static final int SUBTYPE_VOICE = 5;
	public static final int SUBTYPE_FILE = 6;

	/** Directions (column direction). */
	public static final int DIRECTION_OUTGOING = 0;
	public static final int DIRECTION_INCOMING = 1;
	public static final int DIRECTION_MISSED = 2;
	public static final int DIRECTION_FAILED = 3;

	/** States (column state). */
	public static final int STATE_PENDING = 0;
	public static final int STATE_SENT = 1;
	public static final int STATE_READ = 2;
	public static final int STATE_FAILED = 3;

	public static class DataColumns {
		public static final Uri CONTENT_URI = Uri.withAppendedPath(AUTHORITY_URI, "events");
		/** Events with the name and archive state of their thread. */
		public static final Uri CONTENT_JOIN_URI = Uri.withAppendedPath(CONTENT_URI, "join");

		/** All columns in table order; upgraded databases hold some of them at the end, so they are named. */
		public static final String[] PROJECTION = { "_id", "source_id", "conf_id", "number", "display_name",
				"gc_from", "type", "subtype", "timestamp", "date", "mod_timestamp", "process_timestamp", "direction",
				"state", "pay", "sync", "dirty", "priority", "new", "star", "deleted", "archived", "error", "flags",
				"size", "transferredBytes", "data_replay", "data1", "data2", "data3", "data4", "data5", "data6",
				"data7" };

		/**
		 * Same columns in the same order as PROJECTION, so positional reads still match. The
		 * thread columns follow at index PROJECTION.length and the one after it: with the 34
		 * columns above, th_name is at 34 and th_archive at 35.
		 */
		public static final String[] JOINED_PROJECTION;

		static {
			JOINED_PROJECTION = new String[PROJECTION.length + 2];
			System.arraycopy(PROJECTION, 0, JOINED_PROJECTION, 0, PROJECTION.length);
			// Both tables have an _id column, so the events id is qualified to avoid an ambiguous
			// name, then aliased back so the cursor still calls it _id.
			JOINED_PROJECTION[0] = "events._id AS _id";
			JOINED_PROJECTION[PROJECTION.length] = "th_name";
			JOINED_PROJECTION[PROJECTION.length + 1] = "th_archive";
		}
	}

	public static class Call {
		public static final Uri CONTENT_URI = Uri.withAppendedPath(DataColumns.CONTENT_URI, "call");
		public static final Uri CONTENT_CALLS_WITH_VOICEMAILS_URI = Uri.withAppendedPath(DataColumns.CONTENT_URI,
				"call_voicemail");
	}

	public static class VoiceMail {
		public static final Uri CONTENT_URI = Uri.withAppendedPath(DataColumns.CONTENT_URI, "voicemail");
	}

	public static class Message {
		public static final Uri CONTENT_URI = Uri.withAppendedPath(DataColumns.CONTENT_URI, "message");
	}

	public static class GroupChat {
		public static final Uri CONTENT_URI = Uri.withAppendedPath(DataColumns.CONTENT_URI, "groupchat");
	}

	/** Group chat events that announce a change of the group rather than carry a message. */
	public static class GroupChatNotification {
		public enum SubType {
			NEW_GROUP(10);

			private final int mSubtype;

			SubType(int subtype) {
				mSubtype = subtype;
			}

			public int getSubtype() {
				return mSubtype;
			}

			/**
			 * Linear search over the values, with null for a subtype that is not a notification:
			 * 10 gives NEW_GROUP, while SUBTYPE_TEXT (1) gives null.
			 */
			public static SubType fromSubtype(int subtype) {
				for (SubType type : values()) {
					if (type.mSubtype == subtype) {
						return type;
					}
				}
				return null;
			}
		}
	}
}
