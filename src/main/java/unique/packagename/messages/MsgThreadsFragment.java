/*
 * Lists the conversation threads, archived or not as set by the fragment's argument, newest first.
 * The loader selects only the latest non-deleted event per number and type, joined with an extra
 * column holding the thread name. A single entry type binds every row: name from that column or
 * the event, the event's data1 as the last message, bold when the event is new. Tapping a row
 * opens MessagesFragmentActivity as a group chat or as a one-to-one conversation, by the event's
 * type.
 */
package unique.packagename.messages;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.jalvatra.sip.SipUri;

import java.util.Collection;
import java.util.Collections;

import unique.packagename.R;
import unique.packagename.events.EventsContract;
import unique.packagename.events.entry.EventEntry;
import unique.packagename.events.entry.IEntryTypeProvider;
import unique.packagename.events.entry.cache.IEntryCache;
import unique.packagename.events.view.EventsListFragment;
import unique.packagename.util.imageloader.AppImageLoader;

/**
 * The conversations (message and group chat threads), newest first, each with its latest event;
 * a tap opens the conversation.
 */
public class MsgThreadsFragment extends EventsListFragment {

	/**
	 * Argument read in onCreateLoader; a missing or false value lists the threads that are not
	 * archived.
	 */
	private static final String KEY_ARCHIVED = "archived";

	/** The latest event of each thread (number and type) that is archived or not as asked. */
	private static final String THREADS_SELECTION = "type IN (?,?) AND IFNULL(deleted,0)=0 AND IFNULL(th_archive,0)=CAST(? AS INTEGER)"
			+ " AND timestamp=(SELECT MAX(e.timestamp) FROM events e WHERE e.number=events.number"
			+ " AND e.type=events.type AND IFNULL(e.deleted,0)=0)";

	/**
	 * The joined cursor carries the thread name right after the plain projection's columns, so its
	 * index is that projection's length; for example with 20 plain columns it is index 20.
	 */
	private static final int COLUMN_THREAD_NAME = EventsContract.DataColumns.PROJECTION.length;

	public static MsgThreadsFragment newInstance(boolean archived) {
		MsgThreadsFragment fragment = new MsgThreadsFragment();
		Bundle args = new Bundle();
		args.putBoolean(KEY_ARCHIVED, archived);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	protected int getEmptyText() {
		return R.string.msg_threads_empty;
	}

	@Override
	protected IEntryTypeProvider createEntryTypeProvider() {
		return new ThreadsEntryTypeProvider();
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		// Without arguments the fragment shows the threads that are not archived.
		boolean archived = getArguments() != null && getArguments().getBoolean(KEY_ARCHIVED);
		// The third argument is "1" or "0" and is cast to an integer in the selection, so it
		// compares with th_archive, where null counts as 0.
		return new CursorLoader(getActivity(), EventsContract.DataColumns.CONTENT_JOIN_URI,
				EventsContract.DataColumns.JOINED_PROJECTION, THREADS_SELECTION,
				new String[] { String.valueOf(EventsContract.TYPE_MESSAGE),
						String.valueOf(EventsContract.TYPE_GROUP_CHAT), archived ? "1" : "0" },
				"timestamp DESC");
	}

	@Override
	public String getName(Context context) {
		return context.getString(R.string.messages_threads_title);
	}

	/**
	 * Every thread row uses the same entry and view type 0, whatever the event's type or subtype.
	 */
	private static class ThreadsEntryTypeProvider implements IEntryTypeProvider {

		private final EventEntry mEntry = new ThreadEventEntry();

		@Override
		public Collection<EventEntry> getEventTypeMap() {
			return Collections.singletonList(mEntry);
		}

		@Override
		public int getViewTypeCount() {
			return 1;
		}

		@Override
		public ViewMode getViewMode() {
			return ViewMode.COMMON;
		}

		@Override
		public EventEntry getEntryByType(Integer type, Integer subtype) {
			return mEntry;
		}

		@Override
		public int getIndexOfType(Integer type, Integer subtype, Cursor cursor) {
			return 0;
		}
	}

	/** A thread's row: who, the latest message and when; unread threads in bold. */
	static class ThreadEventEntry extends EventEntry {

		/**
		 * Adds the two thread text views to the base holder, which supplies data and avatar.
		 */
		static class ViewHolder extends EventEntry.ViewHolder {
			TextView name;
			TextView lastMessage;

			ViewHolder(IEntryCache cache) {
				super(cache);
			}
		}

		@Override
		protected EventEntry.ViewHolder getViewHolderInstance(IEntryCache cache) {
			return new ViewHolder(cache);
		}

		@Override
		public View newView(LayoutInflater inflater, ViewGroup parent, Cursor cursor, IEntryTypeProvider.ViewMode viewMode,
				IEntryCache cache) {
			// The holder is read from the view's tag, which must already be set by
			// inflateWrappedView.
			View view = inflateWrappedView(inflater, parent, cursor, R.layout.msg_threads_row, viewMode, cache);
			ViewHolder holder = (ViewHolder) view.getTag();
			holder.name = (TextView) view.findViewById(R.id.thread_name);
			holder.lastMessage = (TextView) view.findViewById(R.id.thread_last_message);
			return view;
		}

		@Override
		public void bindView(View view, Context context, Cursor cursor, EventsSearchQuery constraint, IEntryCache cache) {
			// The lines below read holder.data, so the base bind runs first.
			super.bindView(view, context, cursor, constraint, cache);
			ViewHolder holder = (ViewHolder) view.getTag();
			String name = getName(cursor, holder);
			holder.name.setText(name);
			// A thread is bold while its latest event is still new.
			holder.name.setTypeface(null, holder.data.isNew() ? Typeface.BOLD : Typeface.NORMAL);
			holder.lastMessage.setText(holder.data.getData("data1"));
			// The photo is looked up by the shown name, with no uri.
			AppImageLoader.getInstance().displayPhoto(null, holder.avatar, name);
		}

		/**
		 * Name order: the joined thread name column, then the event's display name, then its
		 * number.
		 */
		private static String getName(Cursor cursor, ViewHolder holder) {
			String name = cursor.getString(COLUMN_THREAD_NAME);
			if (TextUtils.isEmpty(name)) {
				name = holder.data.getDisplayName();
			}
			return TextUtils.isEmpty(name) ? holder.data.getNumber() : name;
		}

		@Override
		public void onItemClick(View view, Activity activity, Object cache) {
			ViewHolder holder = (ViewHolder) view.getTag();
			// Group chat rows reopen the group with the name shown in the row; other rows open a
			// one-to-one conversation with no contact, so it titles itself from the uri.
			if (holder.data.getType() == EventsContract.TYPE_GROUP_CHAT) {
				activity.startActivity(MessagesFragmentActivity.newGroupChatInstance(activity, holder.data.getNumber(),
						holder.name.getText().toString()));
			} else {
				activity.startActivity(MessagesFragmentActivity.newInstance(activity, new SipUri(holder.data.getNumber()),
						null));
			}
		}
	}
}
