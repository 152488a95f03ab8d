/*
 * Binds each PreferenceActivity header to a caller-supplied row layout and reuses recycled rows.
 * The layout must hold views with the ids header_icon, header_title and header_summary.
 */
package unique.packagename.settings.preference;

import android.content.Context;
import android.preference.PreferenceActivity.Header;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import unique.packagename.R;

/**
 * Shows the settings headers in the given row layout: icon, title and summary, with a divider under
 * each row. A header without an icon leaves no gap when removeIconIfEmpty.
 */
public class CustomHeaderAdapter extends ArrayAdapter<Header> {

	private final LayoutInflater mInflater;
	private final int mLayoutResId;
	private final boolean mRemoveIconIfEmpty;

	public CustomHeaderAdapter(Context context, List<Header> headers, int layoutResId, boolean removeIconIfEmpty) {
		// Resource id 0 because getView is overridden and inflates mLayoutResId itself.
		super(context, 0, headers);
		mInflater = LayoutInflater.from(context);
		mLayoutResId = layoutResId;
		mRemoveIconIfEmpty = removeIconIfEmpty;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A recycled row may carry another header's state, so every view below, including its
		// visibility, is set again on each call.
		View view = convertView != null ? convertView : mInflater.inflate(mLayoutResId, parent, false);
		Header header = getItem(position);
		ImageView icon = (ImageView) view.findViewById(R.id.header_icon);
		if (header.iconRes == 0) {
			// GONE collapses the icon's space; INVISIBLE keeps it so the titles line up with rows
			// that have icons.
			icon.setVisibility(mRemoveIconIfEmpty ? View.GONE : View.INVISIBLE);
		} else {
			icon.setVisibility(View.VISIBLE);
			icon.setImageResource(header.iconRes);
		}
		((TextView) view.findViewById(R.id.header_title)).setText(header.getTitle(getContext().getResources()));
		CharSequence summary = header.getSummary(getContext().getResources());
		TextView summaryView = (TextView) view.findViewById(R.id.header_summary);
		summaryView.setText(summary);
		// An empty or null summary hides its line, so a title is not followed by a blank row.
		summaryView.setVisibility(TextUtils.isEmpty(summary) ? View.GONE : View.VISIBLE);
		return view;
	}
}
