/*
 * Drives incoming and outgoing pager events through the PJSIP wrapper under Robolectric. The test
 * sets up settings, an account whose event sync is marked finished, the notification service and a
 * PJSIP account, in that order. An incoming message and a missed call must then each give a
 * notification and an events row. The message also gives a thread row. An outgoing message saved
 * for processing must be sent as a pager body and marked sent.
 */
package unique.packagename.service.pjsip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.database.Cursor;
import android.os.Looper;

import java.time.Duration;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import com.jalvatra.pjsipwrapper.PJSIPWrapper;

import unique.packagename.VippieApplication;
import unique.packagename.events.EventsContract;
import unique.packagename.events.ThreadsContract;
import unique.packagename.events.data.EventData;
import unique.packagename.events.service.EventsService;
import unique.packagename.notification.NotificationService;
import unique.packagename.settings.SettingsEditor;

@RunWith(RobolectricTestRunner.class)
public class PagerEventsTest {

	/**
	 * Taken once per test instance from the application and shared by all helpers.
	 */
	private final Context context = VippieApplication.getContext();

	@After
	public void tearDown() throws Exception {
		// Releases PJSIP after each test, so the next init starts from scratch.
		PJSIPManager.release();
	}

	/**
	 * Up to 50 rounds of 600 ms of looper time plus 100 ms of real sleep. Returns null rather than
	 * failing, so the caller's assertNotNull reports the miss.
	 */
	private Notification awaitNotification(int id) throws InterruptedException {
		NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		for (int i = 0; i < 50; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
			Notification notification = shadowOf(manager).getNotification(id);
			if (notification != null) {
				return notification;
			}
			Thread.sleep(100);
		}
		return null;
	}

	/**
	 * Returns the events row for one conf_id, already moved to the first row. Callers read columns
	 * by index and must close the cursor.
	 */
	private Cursor query(String confId) {
		Cursor cursor = context.getContentResolver().query(EventsContract.DataColumns.CONTENT_URI,
				EventsContract.DataColumns.PROJECTION, "conf_id=?", new String[] { confId }, null);
		cursor.moveToFirst();
		return cursor;
	}

	@Test
	public void incomingMessageAndMissedCallAreStoredAndNotifiedAndDeliveryMarksTheSentMessage() throws Exception {
		SettingsEditor editor = VippieApplication.getSettings().getEditor();
		editor.setSetting("settings_key_user_name", "alice");
		editor.setSetting("settings_key_password", "secret");
		editor.setSetting("settings_key_sip_server", "sip.example.org");
		editor.commit();
		Account account = new Account("alice", "com.rinboo.sip");
		AccountManager.get(context).addAccountExplicitly(account, "secret", null);
		// Marks the account's event sync as finished.
		AccountManager.get(context).setUserData(account, "com.rinboo.sip.EVENTS_SYNC_FINISHED", "true");
		Robolectric.buildService(NotificationService.class).create().startCommand(0, 1);
		// The context is set before init, and init runs before the account is created from the
		// settings above.
		PJSIPManager.setContext(context);
		PJSIPManager.init(context);
		PJSIPManager.createOrModifyAccount();

		PJSIPWrapper.incomingPager("\"Bob\" <sip:48600100200@sip.example.org>",
				"{\"conf_id\":\"in-1\",\"type\":3,\"subtype\":1,\"data1\":\"hi there\"}");
		Notification message = awaitNotification(NotificationService.MESSAGE_ID_NOTIFICATION);
		assertNotNull(message);
		assertEquals("Bob: hi there", shadowOf(message).getContentText());
		Cursor stored = query("in-1");
		// Column 3 holds the bare number, with the sip: scheme and domain removed.
		assertEquals("48600100200", stored.getString(3));
		assertEquals(1, stored.getInt(12));
		stored.close();
		// The message also opens one thread for that number with type 3.
		Cursor thread = context.getContentResolver().query(ThreadsContract.DataColumns.CONTENT_URI,
				ThreadsContract.DataColumns.PROJECTION, "th_number='48600100200' AND th_type=3", null, null);
		assertEquals(1, thread.getCount());
		thread.close();

		PJSIPWrapper.incomingPager("sip:48600300400@sip.example.org",
				"{\"conf_id\":\"call-1\",\"type\":1,\"direction\":2}");
		assertNotNull(awaitNotification(NotificationService.MISS_CALL_ID_NOTIFICATION));
		Cursor call = query("call-1");
		assertEquals(2, call.getInt(12));
		call.close();

		EventData sent = new EventData();
		sent.setType(EventsContract.TYPE_MESSAGE, EventsContract.SUBTYPE_TEXT);
		sent.setNumber("48600100200");
		sent.setConfId("out-1");
		sent.setData("data1", "hello Bob");
		sent.setDirection(EventsContract.DIRECTION_OUTGOING);
		// Saving for processing queues the event; starting EventsService is what sends it through
		// PJSIP.
		sent.saveForProcessing(context);
		Robolectric.buildService(EventsService.class).create().startCommand(0, 1);
		int state = -1;
		// Polls column 13, the delivery state, up to 50 times 100 ms, until it reads STATE_SENT.
		for (int i = 0; i < 50 && state != EventsContract.STATE_SENT; i++) {
			Thread.sleep(100);
			shadowOf(Looper.getMainLooper()).idle();
			Cursor delivered = query("out-1");
			state = delivered.getInt(13);
			delivered.close();
		}
		assertEquals(EventsContract.STATE_SENT, state);
		// The last request PJSIP sent carries the event as JSON, with the same conf_id and text.
		assertEquals("{\"conf_id\":\"out-1\",\"type\":3,\"subtype\":1,\"data1\":\"hello Bob\"}",
				PJSIPWrapper.getSentRequests().get(PJSIPWrapper.getSentRequests().size() - 1).body);
	}
}
