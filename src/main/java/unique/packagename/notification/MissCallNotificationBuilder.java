/*
 * Missed-call variant of EventsNotificationBuilder. It supplies only its own notification id and a
 * plural title, and keeps the base text, which is the newest caller's display name or number.
 */
package unique.packagename.notification;

import android.app.NotificationManager;
import android.content.Context;

import unique.packagename.R;

/**
 * The notification of missed calls.
 */
public class MissCallNotificationBuilder extends EventsNotificationBuilder {

	public MissCallNotificationBuilder(Context context, NotificationManager notificationManager) {
		super(context, notificationManager);
	}

	@Override
	protected int getNotificationId() {
		return NotificationService.MISS_CALL_ID_NOTIFICATION;
	}

	@Override
	protected String getTitle(int count) {
		return mContext.getResources().getQuantityString(R.plurals.notification_missed_calls, count, count);
	}
}
