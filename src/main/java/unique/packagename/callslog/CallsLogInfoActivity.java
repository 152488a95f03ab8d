/*
 * Opens a CallsLogInfoFragment for the event data passed in the intent.
 */
package unique.packagename.callslog;

import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;

import unique.packagename.InnerActivity;
import unique.packagename.events.data.EventData;

/**
 * The details of a calls-log row: the calls with that number on that day.
 */
public class CallsLogInfoActivity extends InnerActivity {

	private static final String EXTRA_EVENT_DATA = "event_data";
	private static final String EXTRA_CONTACT_ID = "contact_id";

	public static Intent newInstance(Context context, EventData data) {
		return new Intent(context, CallsLogInfoActivity.class).putExtra(EXTRA_EVENT_DATA, data);
	}

	public static Intent newInstance(Context context, EventData data, long contactId) {
		// Adds the contact id as a long extra to the same intent.
		return newInstance(context, data).putExtra(EXTRA_CONTACT_ID, contactId);
	}

	@Override
	public Fragment getFragment() {
		// The fragment is built from the parcelled event data alone.
		return CallsLogInfoFragment.newInstance((EventData) getIntent().getParcelableExtra(EXTRA_EVENT_DATA));
	}
}
