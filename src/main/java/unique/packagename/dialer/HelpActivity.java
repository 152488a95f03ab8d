/*
 * Builds a plain list of five labels and opens the item tapped by its position: a web page,
 * feedback, or sending logs.
 */
package unique.packagename.dialer;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import unique.packagename.R;
import unique.packagename.VippieActionBarActivity;

/**
 * The help menu: the help, tutorial and terms pages in the web view, feedback, and the logs for
 * support.
 */
public class HelpActivity extends VippieActionBarActivity {

	/**
	 * PAGES and LINKS are parallel by index: entry i is the title and the address string for help
	 * page i.
	 */
	private static final int[] PAGES = { R.string.help_faq, R.string.help_tutorial, R.string.help_terms };
	private static final int[] LINKS = { R.string.help_link_faq, R.string.help_link_tutorial, R.string.dialer_eula };

	@Override
	public String getName() {
		return getString(R.string.help_title);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The order of the labels must match open(): positions 0 to 2 are pages, 3 is feedback and
		// 4 sends logs.
		String[] labels = { getString(PAGES[0]), getString(PAGES[1]), getString(PAGES[2]),
				getString(R.string.help_feedback), getString(R.string.help_send_logs) };
		ListView list = new ListView(this);
		list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, labels));
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				open(position);
			}
		});
		setContentView(list);
	}

	private void open(int position) {
		// Any position past feedback sends the logs, which here means position 4.
		if (position < PAGES.length) {
			Intent intent = new Intent(this, SimpleWebView.class);
			SimpleWebView.setWebViewUri(intent, getString(LINKS[position]));
			SimpleWebView.setTitleId(intent, PAGES[position]);
			startActivity(intent);
		} else if (position == PAGES.length) {
			startActivity(new Intent(this, FeedbackActivity.class));
		} else {
			DialerFragment.collectAndSendLogs(this);
		}
	}
}
