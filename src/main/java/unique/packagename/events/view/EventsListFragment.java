/*
 * Base fragment for event lists: a subclass gives the empty-list text, the entry type provider
 * and, as loader callbacks, the cursor loader with id 0. onCreateView builds the list and its
 * EventsAdapter; each finished load swaps the adapter's cursor and a reset drops it.
 */
package unique.packagename.events.view;

import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import unique.packagename.R;
import unique.packagename.VippieFragment;
import unique.packagename.events.entry.IEntryTypeProvider;

/**
 * A list of events from the events provider, loaded by the subclass's loader and drawn by an
 * EventsAdapter; a tap goes to the row's entry.
 */
public abstract class EventsListFragment extends VippieFragment implements LoaderManager.LoaderCallbacks<Cursor>,
		AdapterView.OnItemClickListener {

	private EventsAdapter mAdapter;

	protected abstract int getEmptyText();

	protected abstract IEntryTypeProvider createEntryTypeProvider();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.events_list, container, false);
		ListView list = (ListView) view.findViewById(android.R.id.list);
		TextView empty = (TextView) view.findViewById(android.R.id.empty);
		empty.setText(getEmptyText());
		// The empty text view replaces the list while the adapter has no rows.
		list.setEmptyView(empty);
		mAdapter = new EventsAdapter(getActivity(), createEntryTypeProvider());
		list.setAdapter(mAdapter);
		list.setOnItemClickListener(this);
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Started here, after onCreateView, so mAdapter exists before the first onLoadFinished.
		getLoaderManager().initLoader(0, null, this);
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		// changeCursor also closes the previous cursor.
		mAdapter.changeCursor(cursor);
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		// Drops the cursor before the loader closes it.
		mAdapter.changeCursor(null);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The adapter finds the row's entry and passes the tap on.
		mAdapter.onItemClick(view, position, getActivity());
	}
}
