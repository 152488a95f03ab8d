/*
 * Lists every starred, undeleted message across conversations, newest first. A CursorLoader on the
 * events content URI supplies the rows, and EventsAdapter renders them and handles clicks. One
 * EventsSearchQuery holds the selection used by both the adapter and the loader.
 */
package unique.packagename.features.starredmessages;

import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import unique.packagename.R;
import unique.packagename.VippieActionBarActivity;
import unique.packagename.events.EventsContract;
import unique.packagename.events.view.EventsAdapter;
import unique.packagename.messages.EventsSearchQuery;
import unique.packagename.messages.MessagesEntryTypeProvider;

/**
 * The starred messages of all conversations, newest first.
 */
public class StarredMessagesActivity extends VippieActionBarActivity implements LoaderManager.LoaderCallbacks<Cursor> {

	/**
	 * Selects rows whose star is above 0 and whose deleted value is 0, with a NULL deleted
	 * counting as 0.
	 */
	private static final EventsSearchQuery STARRED = new EventsSearchQuery("star>0 AND IFNULL(deleted,0)=0", null);

	private EventsAdapter mAdapter;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.starred_messages);
		mAdapter = new EventsAdapter(this, new MessagesEntryTypeProvider());
		// The adapter gets the same query the loader uses, so both apply the same filter.
		mAdapter.setSearchQuery(STARRED);
		ListView list = (ListView) findViewById(R.id.starred_list);
		// The empty view shows while the adapter has no rows, including before the first load.
		list.setEmptyView(findViewById(R.id.starred_empty));
		list.setAdapter(mAdapter);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Clicks are delegated to the adapter, which handles a row the same way it does
				// elsewhere.
				mAdapter.onItemClick(view, position, StarredMessagesActivity.this);
			}
		});
		// Loader id 0 is the only one here; initLoader reuses an existing loader, for example
		// after a rotation, rather than querying again.
		getSupportLoaderManager().initLoader(0, null, this);
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		return new CursorLoader(this, EventsContract.DataColumns.CONTENT_URI, EventsContract.DataColumns.PROJECTION,
				STARRED.getSelection(), STARRED.getSelectionArgs(), "timestamp DESC");
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		mAdapter.changeCursor(cursor);
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		// Swapping in null drops the adapter's hold on the loader's cursor once the loader is
		// reset.
		mAdapter.changeCursor(null);
	}

	@Override
	public String getName() {
		return getString(R.string.starred_title);
	}
}
