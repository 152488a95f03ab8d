package unique.packagename.messages;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import com.jalvatra.sip.SipFormattedUri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import unique.packagename.R;
import unique.packagename.VippieFragmentActivity;
import unique.packagename.events.EventsContract;
import unique.packagename.events.data.EventData;

@RunWith(RobolectricTestRunner.class)
public class MsgThreadsFragmentTest {

	private static void message(VippieFragmentActivity activity, String number, int type, long time, String text) {
		EventData event = new EventData();
		event.setNumber(number);
		event.setType(type, EventsContract.SUBTYPE_TEXT);
		event.setTimestamp(time);
		event.setDirection(EventsContract.DIRECTION_INCOMING);
		event.setData("data1", text);
		event.save(activity);
	}

	static ListView showList(VippieFragmentActivity activity, android.support.v4.app.Fragment fragment, int rows)
			throws InterruptedException {
		activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
		ListView list = (ListView) fragment.getView().findViewById(android.R.id.list);
		for (int i = 0; i < 100 && list.getAdapter().getCount() < rows; i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		list.measure(0, 0);
		list.layout(0, 0, 480, 2000);
		return list;
	}

	@Test
	public void listsEachConversationWithItsLatestMessageAndOpensIt() throws Exception {
		VippieFragmentActivity activity = Robolectric.buildActivity(VippieFragmentActivity.class).setup().get();
		message(activity, "111", EventsContract.TYPE_MESSAGE, 1000, "old");
		message(activity, "222", EventsContract.TYPE_MESSAGE, 2000, "hello from 222");
		message(activity, "111", EventsContract.TYPE_MESSAGE, 3000, "latest from 111");

		ListView list = showList(activity, MsgThreadsFragment.newInstance(false), 2);

		assertEquals(2, list.getAdapter().getCount());
		TextView last = (TextView) list.getChildAt(0).findViewById(R.id.thread_last_message);
		assertEquals("latest from 111", last.getText().toString());
		list.performItemClick(list.getChildAt(0), 0, list.getAdapter().getItemId(0));
		Intent opened = shadowOf(activity).getNextStartedActivity();
		assertEquals(MessagesFragmentActivity.class.getName(), opened.getComponent().getClassName());
		SipFormattedUri uri = opened.getParcelableExtra(MessagesFragmentActivity.EXTRA_URI);
		assertEquals("111", uri.getUser());
	}
}
