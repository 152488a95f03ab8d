/*
 * Checks the messages and calls pages against events saved to the provider, inside a plain host
 * activity. save fills an event and stores it. show attaches a fragment, waits for its list to
 * load, then lays the list out so its rows exist as child views. The tests then read row views and
 * click them, checking the intent each click starts.
 */
package unique.packagename.tabs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.widget.ListView;
import android.widget.TextView;

import com.jalvatra.sip.SipFormattedUri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Calendar;

import unique.packagename.R;
import unique.packagename.VippieFragmentActivity;
import unique.packagename.callslog.CallsLogCursorFragment;
import unique.packagename.callslog.CallsLogInfoActivity;
import unique.packagename.callslog.CallsLogInfoFragment;
import unique.packagename.contacts.PhoneBook;
import unique.packagename.events.EventsContract;
import unique.packagename.events.data.CallEventData;
import unique.packagename.events.data.EventData;
import unique.packagename.messages.MessagesFragmentActivity;
import unique.packagename.messages.MsgThreadsFragment;

@RunWith(RobolectricTestRunner.class)
public class TabPagesTest {

	/**
	 * JUnit makes a new instance for each test, so each test gets its own host activity.
	 */
	private final VippieFragmentActivity mActivity = Robolectric.buildActivity(VippieFragmentActivity.class).setup().get();

	private void save(EventData event, String number, int type, int direction, long time, String data1) {
		event.setNumber(number);
		event.setType(type, EventsContract.SUBTYPE_TEXT);
		event.setTimestamp(time);
		event.setDirection(direction);
		event.setData("data1", data1);
		event.save(mActivity);
	}

	private ListView show(Fragment fragment, int rows) throws InterruptedException {
		// commitNow attaches the fragment at once, so its view exists on the next line.
		mActivity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
		ListView list = (ListView) fragment.getView().findViewById(android.R.id.list);
		// Rows load off the main thread. This waits up to 100 times 50 ms, idling the main looper
		// so loaded results are delivered.
		for (int i = 0; i < 100 && list.getAdapter().getCount() < rows; i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		// Without a measure and layout the list creates no child views, and getChildAt would
		// return null.
		list.measure(0, 0);
		list.layout(0, 0, 480, 2000);
		return list;
	}

	@Test
	public void messagesPageListsEachConversationWithItsLatestMessageAndOpensIt() throws Exception {
		int in = EventsContract.DIRECTION_INCOMING;
		save(new EventData(), "111", EventsContract.TYPE_MESSAGE, in, 1000, "old");
		save(new EventData(), "222", EventsContract.TYPE_MESSAGE, in, 2000, "hello from 222");
		save(new EventData(), "111", EventsContract.TYPE_MESSAGE, in, 3000, "latest from 111");

		ListView list = show(MsgThreadsFragment.newInstance(false), 2);

		// There are two conversations, not three messages, because 111's messages form one row.
		// Its newest message at 3000 beats 222's at 2000, so 111 is row 0 and shows that text.
		assertEquals(2, list.getAdapter().getCount());
		TextView last = (TextView) list.getChildAt(0).findViewById(R.id.thread_last_message);
		assertEquals("latest from 111", last.getText().toString());
		list.performItemClick(list.getChildAt(0), 0, list.getAdapter().getItemId(0));
		Intent opened = shadowOf(mActivity).getNextStartedActivity();
		assertEquals(MessagesFragmentActivity.class.getName(), opened.getComponent().getClassName());
		// The thread's number reaches the conversation screen as the user of the passed URI.
		assertEquals("111", ((SipFormattedUri) opened.getParcelableExtra(MessagesFragmentActivity.EXTRA_URI)).getUser());
	}

	@Test
	public void callsPageShowsOneRowPerNumberAndDayAndOpensItsDetails() throws Exception {
		// Anna names 111 in the phone book. 222 has no contact, so its row shows the number.
		PhoneBook.install().add("Anna", "111");
		Calendar day = Calendar.getInstance();
		// Only the hour is fixed and the minutes keep their current value, so morning plus one
		// hour stays on the same day.
		day.set(Calendar.HOUR_OF_DAY, 10);
		long morning = day.getTimeInMillis();
		save(new CallEventData(), "111", EventsContract.TYPE_CALL, EventsContract.DIRECTION_INCOMING, morning, "60");
		save(new CallEventData(), "111", EventsContract.TYPE_CALL, EventsContract.DIRECTION_INCOMING, morning + 3600000, "5");
		// This call is one day earlier, so it gets a row of its own.
		save(new CallEventData(), "222", EventsContract.TYPE_CALL, EventsContract.DIRECTION_OUTGOING, morning - 86400000, "7");

		ListView list = show(CallsLogCursorFragment.newInstance(0), 2);

		assertEquals(2, list.getAdapter().getCount());
		TextView status = (TextView) list.getChildAt(0).findViewById(R.id.calllog_row_status);
		// The two calls from 111 that day merge into one row with their count, (2).
		assertEquals(mActivity.getString(R.string.calllog_incoming_calls) + " (2)", status.getText().toString());
		assertEquals("Anna", ((TextView) list.getChildAt(0).findViewById(R.id.name)).getText().toString());
		assertEquals("222", ((TextView) list.getChildAt(1).findViewById(R.id.name)).getText().toString());
		list.getChildAt(0).findViewById(R.id.callslog_list_details_container).performClick();
		Intent details = shadowOf(mActivity).getNextStartedActivity();
		assertEquals(CallsLogInfoActivity.class.getName(), details.getComponent().getClassName());
		// The activity is built from the intent the click started, and it must show the info
		// fragment.
		CallsLogInfoActivity info = Robolectric.buildActivity(CallsLogInfoActivity.class, details).setup().get();
		assertTrue(info.getSupportFragmentManager().findFragmentById(android.R.id.content) instanceof CallsLogInfoFragment);
	}
}
