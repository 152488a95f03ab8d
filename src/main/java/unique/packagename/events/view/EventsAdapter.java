/*
 * Binds events to list rows by delegating to EventEntry objects: for each cursor row it asks the
 * type provider for the entry, which creates and binds the view with the list's view mode, search
 * query and that entry's cache. One cache per entry is made in the constructor and shared by all
 * its rows.
 */
package unique.packagename.events.view;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;

import java.util.HashMap;
import java.util.Map;

import unique.packagename.events.entry.EventEntry;
import unique.packagename.events.entry.IEntryTypeProvider;
import unique.packagename.events.entry.cache.IEntryCache;
import unique.packagename.messages.EventsSearchQuery;

/**
 * Rows of an events cursor (EventsContract.DataColumns.PROJECTION), each drawn by the entry its
 * type provider gives for the event's type and subtype (columns 6 and 7).
 */
public class EventsAdapter extends CursorAdapter {

	private final IEntryTypeProvider mTypeProvider;
	private final Map<EventEntry, IEntryCache> mCaches = new HashMap<EventEntry, IEntryCache>();
	private EventsSearchQuery mQuery;

	public EventsAdapter(Context context, IEntryTypeProvider typeProvider) {
		// No cursor and no flags at first: cursors arrive through changeCursor, with no auto
		// requery.
		super(context, null, 0);
		mTypeProvider = typeProvider;
		for (EventEntry entry : typeProvider.getEventTypeMap()) {
			mCaches.put(entry, entry.initCache());
		}
	}

	public void setSearchQuery(EventsSearchQuery query) {
		// Takes effect on the next bind; rows already shown are not rebound here.
		mQuery = query;
	}

	private EventEntry getEntry(Cursor cursor) {
		return mTypeProvider.getEntryByType(cursor.getInt(6), cursor.getInt(7));
	}

	@Override
	public int getViewTypeCount() {
		// ListView needs at least one view type, even when the provider reports none.
		return Math.max(1, mTypeProvider.getViewTypeCount());
	}

	@Override
	public int getItemViewType(int position) {
		Cursor cursor = (Cursor) getItem(position);
		int index = mTypeProvider.getIndexOfType(cursor.getInt(6), cursor.getInt(7), cursor);
		// Rows with a negative index are never recycled.
		return index < 0 ? IGNORE_ITEM_VIEW_TYPE : index;
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		EventEntry entry = getEntry(cursor);
		return entry.newView(LayoutInflater.from(context), parent, cursor, mTypeProvider.getViewMode(),
				mCaches.get(entry));
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		EventEntry entry = getEntry(cursor);
		entry.bindView(view, context, cursor, mQuery, mCaches.get(entry));
	}

	public void onItemClick(View view, int position, Activity activity) {
		EventEntry entry = getEntry((Cursor) getItem(position));
		// A row with no entry ignores the tap.
		if (entry != null) {
			entry.onItemClick(view, activity, mCaches.get(entry));
		}
	}
}
