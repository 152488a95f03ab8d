/*
 * Collects events of one kind and turns them into a single status-bar notification under a fixed
 * id from the subclass. Callers add events, may set the channel, then call notifyEvent. Each call
 * replaces the shown notification, because the id stays the same, and an empty list removes it.
 * The subclass gives the title for the count, the text comes from the newest (last added) event,
 * and tapping opens the app's launch screen.
 */
package unique.packagename.notification;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.util.Pair;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import unique.packagename.R;
import unique.packagename.events.data.EventData;

/**
 * One notification that sums up the new events of a kind; tapping it opens the app.
 */
abstract class EventsNotificationBuilder {

	protected final Context mContext;
	private final NotificationManager mNotificationManager;
	/**
	 * Events in the order added. Duplicates are kept and counted twice, and the list is kept until
	 * clear is called.
	 */
	private final List<EventData> mEvents = new ArrayList<>();
	/**
	 * Read only when notifyEvent builds, so setChannelNotificationId must come before it to take
	 * effect.
	 */
	private String mChannelId = "globalMessage:::Chats:::1";

	EventsNotificationBuilder(Context context, NotificationManager notificationManager) {
		mContext = context;
		mNotificationManager = notificationManager;
	}

	protected abstract int getNotificationId();

	/** Title for that many events. */
	protected abstract String getTitle(int count);

	/** What the notification says of the newest event. */
	protected String getText(EventData event) {
		return getName(event);
	}

	protected static String getName(EventData event) {
		// TextUtils.isEmpty is true for both null and "", so an event with no display name shows
		// its number.
		return TextUtils.isEmpty(event.getDisplayName()) ? event.getNumber() : event.getDisplayName();
	}

	public int count() {
		return mEvents.size();
	}

	public void clear() {
		mEvents.clear();
	}

	public void addEvent(EventData event) {
		mEvents.add(event);
	}

	/**
	 * Returns the live list, not a copy: changes the caller makes show up in count and in the next
	 * notification.
	 */
	public List<EventData> getEvents() {
		return mEvents;
	}

	public void setChannelNotificationId(String channelId) {
		mChannelId = channelId;
	}

	/** The conversations of the events: number (or group id) and event type. */
	public Set<Pair<String, Integer>> getThreadsSet() {
		// Pair compares both members, so two messages from the same number and type give one
		// entry. Three messages from two numbers give two entries.
		Set<Pair<String, Integer>> threads = new HashSet<>();
		for (EventData event : mEvents) {
			threads.add(new Pair<>(event.getNumber(), event.getType()));
		}
		return threads;
	}

	/** Shows the notification, or removes it when there is nothing new. */
	public void notifyEvent() {
		if (mEvents.isEmpty()) {
			mNotificationManager.cancel(getNotificationId());
			return;
		}
		// Without a launcher activity the lookup yields null, so a bare ACTION_MAIN for the
		// package is used instead.
		Intent intent = mContext.getPackageManager().getLaunchIntentForPackage(mContext.getPackageName());
		if (intent == null) {
			intent = new Intent(Intent.ACTION_MAIN).setPackage(mContext.getPackageName());
		}
		// The newest event is the last one added, and setNumber carries the full count: 3 events
		// give the number 3 and the third event's text. The notification id doubles as the
		// PendingIntent request code, so each kind keeps its own PendingIntent, and
		// FLAG_UPDATE_CURRENT refreshes it rather than making another.
		NotificationCompat.Builder builder = new NotificationCompat.Builder(mContext, mChannelId)
				.setSmallIcon(R.drawable.ic_launcher).setContentTitle(getTitle(mEvents.size()))
				.setContentText(getText(mEvents.get(mEvents.size() - 1))).setNumber(mEvents.size())
				.setAutoCancel(true).setContentIntent(PendingIntent.getActivity(mContext, getNotificationId(),
						intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
		mNotificationManager.notify(getNotificationId(), builder.build());
	}
}
