/*
 * Message variant of EventsNotificationBuilder. It supplies its own notification id and a plural
 * title, and its text adds the newest message's body to the sender's name.
 */
package unique.packagename.notification;

import android.app.NotificationManager;
import android.content.Context;
import android.text.TextUtils;

import unique.packagename.R;
import unique.packagename.events.data.EventData;

/**
 * The notification of new messages, with the newest one's text.
 */
public class MessageNotificationBuilder extends EventsNotificationBuilder {

	public MessageNotificationBuilder(Context context, NotificationManager notificationManager) {
		super(context, notificationManager);
	}

	@Override
	protected int getNotificationId() {
		return NotificationService.MESSAGE_ID_NOTIFICATION;
	}

	@Override
	protected String getTitle(int count) {
		// count picks the plural form and also fills in the number in the string.
		return mContext.getResources().getQuantityString(R.plurals.notification_messages, count, count);
	}

	@Override
	protected String getText(EventData event) {
		String text = event.getData("data1");
		// A body "hi" from 600123456 with no display name gives "600123456: hi". An empty or
		// missing body leaves just the name.
		return TextUtils.isEmpty(text) ? getName(event) : getName(event) + ": " + text;
	}

	/** The launcher badge counts each new message. */
	public int getEventsCountForBadge() {
		// Equals the event count, so duplicate events raise the badge too.
		return count();
	}
}
