/*
 * Manages a Service's foreground state. startForeground builds an ongoing notification whose tap
 * opens a given activity and promotes the service with it, but only when the register-icon setting
 * is on. stopForeground demotes the service and removes the notification.
 */
package unique.packagename.util;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

import unique.packagename.VippieApplication;

public class ServiceForegroundController {
	/**
	 * Derived from the class name, so every call posts under the same id and a repeated
	 * startForeground replaces the current notification.
	 */
	private static final int ID = ServiceForegroundController.class
			.getName()
			.hashCode();
	private Service mService;

	public ServiceForegroundController(Service service) {
		super();
		mService = service;
	}

	private Notification createNotification(int icon,
			String title,
			String text,
			String ticker,
			Class<?> activityClass,
			int flags,
			Bundle bundle) {

		Intent notificationIntent = new Intent(mService, activityClass);
		notificationIntent.addFlags(flags);
		if (bundle != null) {
			notificationIntent.putExtras(bundle);
		}

		// Request code 0 with FLAG_UPDATE_CURRENT means repeated calls for the same activity class
		// reuse one pending intent and overwrite its extras with the latest bundle.
		PendingIntent contentIntent = PendingIntent.getActivity(mService,
				0,
				notificationIntent,
				PendingIntent.FLAG_UPDATE_CURRENT);

		NotificationCompat.Builder builder = new NotificationCompat.Builder(mService).setTicker(ticker);

		// If no pending intent comes back, only the ticker is set.
		if (contentIntent != null) {
			builder
					.setContentTitle(title)
					.setContentText(text)
					.setSmallIcon(icon)
					.setContentIntent(contentIntent);
		}

		Notification notification = builder.build();
		// Marks the notification as ongoing, so the user cannot swipe it away while the service is
		// in the foreground.
		notification.flags |= Notification.FLAG_ONGOING_EVENT;

		return notification;
	}

	public void startForeground(int icon,
			String title,
			String text,
			String ticker,
			Class<?> activityClass,
			int flags,
			Bundle bundle) {


		// With the setting off, nothing happens and the service stays in the background; the
		// caller is not told either way.
		if (VippieApplication.getSettings().getRegisterIconShow()){
			Notification notification = createNotification(icon,
					title,
					text,
					ticker,
					activityClass,
					flags,
					bundle);

			mService.startForeground(ID, notification);
		}
	}

	public void stopForeground() {
		// Passing true also removes the notification posted under ID.
		mService.stopForeground(true);
	}
}
