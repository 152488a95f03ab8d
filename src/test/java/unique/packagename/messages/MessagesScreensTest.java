package unique.packagename.messages;

import static org.junit.Assert.assertEquals;

import android.database.Cursor;
import android.widget.EditText;
import android.widget.ListView;

import com.jalvatra.sip.SipUri;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import unique.packagename.R;
import unique.packagename.VippieApplication;
import unique.packagename.events.EventsContract;

@RunWith(RobolectricTestRunner.class)
public class MessagesScreensTest {

	@Test
	public void sendsTextToNumber() {
		MessagesFragmentActivity screen = Robolectric.buildActivity(MessagesFragmentActivity.class,
				MessagesFragmentActivity.newInstance(VippieApplication.getContext(), new SipUri("48111222333"), null))
				.setup().get();
		((EditText) screen.findViewById(R.id.messages_edit)).setText("hello");
		screen.findViewById(R.id.messages_send).performClick();
		ShadowLooper.idleMainLooper();
		Cursor c = screen.getContentResolver().query(EventsContract.DataColumns.CONTENT_URI,
				EventsContract.DataColumns.PROJECTION, "number=?", new String[] { "48111222333" }, null);
		assertEquals(1, c.getCount());
		c.moveToFirst();
		assertEquals("hello", c.getString(27));
		final ListView list = (ListView) screen.findViewById(R.id.messages_list);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return list.getAdapter().getCount() == 1;
			}
		});
		System.err.println("DEBUG cursor=" + ((android.widget.CursorAdapter) list.getAdapter()).getCursor());
		assertEquals(1, list.getAdapter().getCount());
	}

	/** Lets loaders and services on other threads post back to the main looper. */
	static void waitFor(Callable<Boolean> condition) {
		try {
			for (int i = 0; i < 200 && !condition.call(); i++) {
				Thread.sleep(20);
				ShadowLooper.idleMainLooper();
			}
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}
}
