/*
 * Checks that NotificationService turns new rows in the events provider into system notifications.
 * Each test first registers an account whose events sync is marked finished, then starts the
 * service. It inserts rows with insert and waits for the notification under a known id with
 * awaitNotification. One test checks the content text of a missed-call and a message notification.
 * The other checks that a contact's custom ringtone becomes the sound of the notification channel.
 */
package unique.packagename.notification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.os.Looper;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import unique.packagename.VippieApplication;
import unique.packagename.events.EventsContract;

@RunWith(RobolectricTestRunner.class)
public class NotificationServiceTest {

	private final Context context = VippieApplication.getContext();

	/**
	 * Every row uses the same number and is marked new. Only type, direction and data1 change
	 * between tests.
	 */
	private void insert(int type, int direction, String data1) {
		ContentValues values = new ContentValues();
		values.put("number", "48600100200");
		values.put("type", type);
		values.put("direction", direction);
		values.put("new", 1);
		values.put("data1", data1);
		context.getContentResolver().insert(EventsContract.DataColumns.CONTENT_URI, values);
	}

	private Notification awaitNotification(int id) throws InterruptedException {
		NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		// Each round moves the main looper's clock on by 600 ms so delayed posts run. It then
		// sleeps 100 ms for background work. After 50 rounds, about 30 seconds of looper time, it
		// returns null, and the caller's assertNotNull fails.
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

	private void startService() {
		Account account = new Account("alice", "com.rinboo.sip");
		AccountManager.get(context).addAccountExplicitly(account, "secret", null);
		// Marking the first events sync as finished is what the tests rely on for new rows to be
		// notified. Without it they would wait for a notification that never comes.
		AccountManager.get(context).setUserData(account, "com.rinboo.sip.EVENTS_SYNC_FINISHED", "true");
		Robolectric.buildService(NotificationService.class).create().startCommand(0, 1);
	}

	@Test
	public void newMissedCallAndMessageAreNotifiedOnceTheFirstSyncFinished() throws Exception {
		startService();

		// A row with type 1 and direction 2 is expected to raise the notification under
		// MISS_CALL_ID_NOTIFICATION, whose text is just the number.
		insert(1, 2, "0");
		Notification missed = awaitNotification(NotificationService.MISS_CALL_ID_NOTIFICATION);
		assertNotNull(missed);
		assertEquals("48600100200", shadowOf(missed).getContentText());

		insert(3, 1, "see you");
		Notification message = awaitNotification(NotificationService.MESSAGE_ID_NOTIFICATION);
		assertNotNull(message);
		// Message notifications show "number: text", here "48600100200: see you".
		assertEquals("48600100200: see you", shadowOf(message).getContentText());
	}

	@Test
	public void contactsCustomSoundIsTheChannelsSound() throws Exception {
		Uri sound = Uri.parse("content://media/internal/audio/media/7");
		// The preferences are keyed by "0:" plus the number. They are committed before the service
		// starts so that its first message notification finds the custom ringtone.
		context.getSharedPreferences("policies", Context.MODE_PRIVATE).edit()
				.putBoolean("0:48600100200:custom", true).putString("0:48600100200:ringtone", sound.toString()).commit();
		startService();

		insert(3, 1, "see you");
		Notification message = awaitNotification(NotificationService.MESSAGE_ID_NOTIFICATION);
		NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		// The sound is read from the notification's channel, not from the notification itself.
		assertEquals(sound, manager.getNotificationChannel(message.getChannelId()).getSound());
	}
}
