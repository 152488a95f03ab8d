/*
 * Shows or clears the ongoing notification for a call, based on whether the call has ended. Both
 * cases use the same notification id, so each show replaces the previous notification.
 */
package unique.packagename.notification;

import android.app.Activity;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;

import com.jalvatra.sip.ISipCall;

import unique.packagename.R;

/**
 * The ongoing notification of the active call; tapping it returns to the call screen.
 */
public class CallNotificationBuilder {

	public void show(Activity activity, ISipCall call) {
		NotificationManager manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
		// An ended call only clears the notification; nothing new is posted.
		if (call.isEnded()) {
			manager.cancel(NotificationService.CALL_ID_NOTIFICATION);
			return;
		}
		// Contact name first, then the uri's display name; an empty result falls back to the uri's
		// user part below.
		String name = call.getContact() != null ? call.getContact().getDisplayName() : call.getUri().getDisplayName();
		// SINGLE_TOP brings back the existing instance of the calling activity rather than
		// stacking a new one.
		Intent intent = new Intent(activity, activity.getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		NotificationCompat.Builder builder = new NotificationCompat.Builder(activity, "globalMessage:::Chats:::1")
				.setSmallIcon(R.drawable.ic_launcher).setOngoing(true)
				.setContentTitle(activity.getString(R.string.notification_call))
				.setContentText(TextUtils.isEmpty(name) ? call.getUri().getUser() : name)
				.setContentIntent(PendingIntent.getActivity(activity, NotificationService.CALL_ID_NOTIFICATION, intent,
						PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
		manager.notify(NotificationService.CALL_ID_NOTIFICATION, builder.build());
	}
}
