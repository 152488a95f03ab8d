/*
 * Loads the calls log through a CursorLoader. SQL reduces it to the latest non-deleted event per
 * number, date and type, and adds the count of such events as an extra row_count column. The entry
 * type provider draws calls with one aggregate row layout and voicemails with an incoming or
 * outgoing layout.
 */
package unique.packagename.callslog;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import unique.packagename.R;
import unique.packagename.events.EventsContract;
import unique.packagename.events.entry.CallAggregateEventEntry;
import unique.packagename.events.entry.EventEntry;
import unique.packagename.events.entry.IEntryTypeProvider;
import unique.packagename.events.entry.VoicemailEventEntry;
import unique.packagename.events.view.EventsListFragment;

/**
 * The calls log: one row per number and day (its latest call, with the day's count), newest
 * first; with the voicemail filter only the voicemails.
 */
public class CallsLogCursorFragment extends EventsListFragment {

	private static final String KEY_FILTER = "filter_type";
	/** The filter DeepLinksHandler gives for voicemails. */
	private static final int FILTER_VOICEMAIL = 4;

	/**
	 * Keeps a row only if no non-deleted event with the same number, date and type is newer; two
	 * events sharing the latest timestamp both stay. A NULL deleted counts as 0, so only rows
	 * marked deleted are left out.
	 */
	private static final String LATEST_OF_DAY = "IFNULL(deleted,0)=0 AND timestamp=(SELECT MAX(e.timestamp) FROM events e"
			+ " WHERE e.number=events.number AND e.date=events.date AND e.type=events.type AND IFNULL(e.deleted,0)=0)";
	/**
	 * Example: three non-deleted calls from one number on one day give a single row with row_count
	 * 3.
	 */
	private static final String ROW_COUNT = "(SELECT COUNT(*) FROM events e WHERE e.number=events.number"
			+ " AND e.date=events.date AND e.type=events.type AND IFNULL(e.deleted,0)=0) AS row_count";

	public static CallsLogCursorFragment newInstance(int filterType) {
		CallsLogCursorFragment fragment = new CallsLogCursorFragment();
		Bundle args = new Bundle();
		args.putInt(KEY_FILTER, filterType);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	protected int getEmptyText() {
		return R.string.calls_log_empty;
	}

	@Override
	protected IEntryTypeProvider createEntryTypeProvider() {
		return new CallsLogEntryTypeProvider();
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		// With no arguments, the full calls list, voicemails included, is loaded.
		boolean voicemails = getArguments() != null && getArguments().getInt(KEY_FILTER) == FILTER_VOICEMAIL;
		Uri uri = voicemails ? EventsContract.VoiceMail.CONTENT_URI
				: EventsContract.Call.CONTENT_CALLS_WITH_VOICEMAILS_URI;
		// The projection is copied one slot longer, so row_count goes last and the columns of
		// PROJECTION keep their indexes; getIndexOfType depends on that.
		String[] projection = Arrays.copyOf(EventsContract.DataColumns.PROJECTION,
				EventsContract.DataColumns.PROJECTION.length + 1);
		projection[projection.length - 1] = ROW_COUNT;
		return new CursorLoader(getActivity(), uri, projection, LATEST_OF_DAY, null, "timestamp DESC");
	}

	@Override
	public String getName(Context context) {
		return context.getString(R.string.calls_log_title);
	}

	private static class CallsLogEntryTypeProvider implements IEntryTypeProvider {

		private final EventEntry mCallEntry = new CallAggregateEventEntry();
		private final EventEntry mVoicemailEntry = new VoicemailEventEntry();
		private final List<EventEntry> mEntries = Arrays.asList(mCallEntry, mVoicemailEntry);

		@Override
		public Collection<EventEntry> getEventTypeMap() {
			return mEntries;
		}

		@Override
		public int getViewTypeCount() {
			// Three layouts: 0 for call rows, 1 and 2 for incoming and outgoing voicemails,
			// matching getIndexOfType.
			return 3;
		}

		@Override
		public ViewMode getViewMode() {
			return ViewMode.COMMON;
		}

		@Override
		public EventEntry getEntryByType(Integer type, Integer subtype) {
			// Anything that is not a voicemail is drawn as an aggregated call row.
			return type == EventsContract.TYPE_VOICEMAIL ? mVoicemailEntry : mCallEntry;
		}

		@Override
		public int getIndexOfType(Integer type, Integer subtype, Cursor cursor) {
			if (type != EventsContract.TYPE_VOICEMAIL) {
				return 0;
			}
			// a voicemail is drawn with the incoming or the outgoing audio layout (column 12, direction)
			return cursor.getInt(12) == EventsContract.DIRECTION_INCOMING ? 1 : 2;
		}
	}
}
