/*
 * Shows a list of RateEntries.Entry as rows of the rates_list_row layout. The destination is shown
 * as it is, and the rate is formatted by Money.
 */
package unique.packagename.features.rates;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import unique.packagename.R;
import unique.packagename.features.balance.Money;

/**
 * Rows of destination and price, for the rates screen.
 */
public class RatesListAdapter extends BaseAdapter {

	private final Context mContext;
	/**
	 * Starts empty, so the list shows no rows until setEntries is called.
	 */
	private List<RateEntries.Entry> mEntries = new ArrayList<RateEntries.Entry>();

	public RatesListAdapter(Context context) {
		mContext = context;
	}

	/**
	 * Keeps the given list itself, not a copy, so the caller's list and the rows share one object.
	 */
	public void setEntries(List<RateEntries.Entry> entries) {
		mEntries = entries;
	}

	@Override
	public int getCount() {
		return mEntries.size();
	}

	@Override
	public Object getItem(int position) {
		return mEntries.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A recycled row is reused as it is and only its two texts are replaced; a new row is
		// inflated only when none is offered.
		View row = convertView != null ? convertView
				: LayoutInflater.from(mContext).inflate(R.layout.rates_list_row, parent, false);
		RateEntries.Entry entry = mEntries.get(position);
		((TextView) row.findViewById(R.id.rates_row_destination)).setText(entry.destination);
		((TextView) row.findViewById(R.id.rates_row_rate)).setText(Money.getFormatedValueCurrency(entry.rate));
		return row;
	}
}
