/*
 * Registers one observer on the current adapter and answers every change by rebuilding all rows in
 * fill.
 */
package unique.packagename.widget;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.ListAdapter;

/**
 * A vertical LinearLayout showing every row of its adapter (short lists inside a scrolling
 * screen), built again whenever the adapter's data changes.
 */
public class LinearListView extends LinearLayout {

	private ListAdapter mAdapter;

	private final DataSetObserver mObserver = new DataSetObserver() {
		@Override
		public void onChanged() {
			fill();
		}

		@Override
		public void onInvalidated() {
			fill();
		}
	};

	public LinearListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
	}

	public void setAdapter(ListAdapter adapter) {
		if (mAdapter != null) {
			// The old adapter is unregistered first, so its later changes no longer rebuild this
			// view.
			mAdapter.unregisterDataSetObserver(mObserver);
		}
		mAdapter = adapter;
		if (adapter != null) {
			adapter.registerDataSetObserver(mObserver);
		}
		fill();
	}

	public ListAdapter getAdapter() {
		return mAdapter;
	}

	private void fill() {
		removeAllViews();
		// With a null adapter the loop adds nothing, leaving the layout empty.
		for (int i = 0; mAdapter != null && i < mAdapter.getCount(); i++) {
			// No convertView is passed, so every row view is created afresh on each rebuild.
			addView(mAdapter.getView(i, null, this));
		}
	}
}
