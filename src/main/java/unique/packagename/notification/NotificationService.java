/*
 * Runs a background service that turns new call, voicemail, message and group-chat rows into
 * alerts, a launcher badge and count broadcasts. Content observers on the event URIs and the fire
 * action both reschedule a single delayed message on a private handler thread, so a burst of
 * changes within 500 ms ends in one pass. Each pass re-reads every row with new > 0, sorts the
 * rows into the missed-call, message and voicemail builders, and broadcasts their counts. When the
 * total grew, it plays a sound and vibration (or, on Android O and later, picks a channel) and
 * then calls notifyEvent on each builder. No pass runs until the account carries a sync-finished
 * value.
 */
package unique.packagename.notification;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationChannelGroup;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.os.Vibrator;
import android.support.annotation.RequiresApi;
import android.support.v4.util.Pair;
import android.text.TextUtils;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;

import me.leolin.shortcutbadger.ShortcutBadgeException;
import me.leolin.shortcutbadger.ShortcutBadger;

import unique.packagename.R;
import unique.packagename.contacts.auth.Authenticator;
import unique.packagename.events.EventsContract;
import unique.packagename.events.data.EventData;
import unique.packagename.events.entry.CallEventEntry;
import unique.packagename.events.entry.EventEntry;
import unique.packagename.events.entry.MessageAggregateEventEntry;
import unique.packagename.events.entry.VoicemailEventEntry;
import unique.packagename.events.factory.EventFactoryProvider;
import unique.packagename.events.factory.IEventFactory;
import unique.packagename.features.policies.PoliciesRepository;
import unique.packagename.features.policies.Policy;
import unique.packagename.settings.preference.VibrationPreference;

public class NotificationService extends Service {
	final static String TAG = "NotificationService";
	private static final String FIRE_NOTIFICATION_ACTION = "com.rinboo.sip.notification.fire";
	public static final String MISS_CALL_AND_VOICEMAIL_NOTIFICATION_ACTION = "com.rinboo.sip.notification.missCall_and_voicemails";
	public static final String VOICEMAIL_NOTIFICATION_ACTION = "com.rinboo.sipnotification.voicemail";
	public static final String MESSAGE_NOTIFICATION_ACTION = "com.rinboo.sip.notification.message";

	public static final String EXTRA_COUNT = "count";

	private static final int MSG_NOTIFY = 1;
	/**
	 * Debounce delay in milliseconds; each trigger removes the pending MSG_NOTIFY before posting a
	 * new one, so only the last trigger in a 500 ms window reaches fireNotification.
	 */
	private static final int MSG_NOTIFY_DELAY = 500;

	public static final int MISS_CALL_ID_NOTIFICATION = 11;
	public static final int MESSAGE_ID_NOTIFICATION = 12;
	public static final int VOICEMAIL_ID_NOTIFICATION = 13;
	public static final int CALL_ID_NOTIFICATION = 14;


	/**
	 * Static and shared by every instance; LinkedHashMap keeps insertion order, so sEventsList
	 * holds the call, voicemail and message entries in that order.
	 */
	static final LinkedHashMap<Integer, EventEntry> sEventsMap = new LinkedHashMap<>();
	static final List<EventEntry> sEventsList;

	static {
		sEventsMap.put(EventsContract.TYPE_CALL, new CallEventEntry());
		sEventsMap.put(EventsContract.TYPE_VOICEMAIL, new VoicemailEventEntry());
		sEventsMap.put(EventsContract.TYPE_MESSAGE, new MessageAggregateEventEntry());
		sEventsList = new ArrayList<>(sEventsMap.values());
	}

	private ServiceHandler mServiceHandler;
	private OnDataChangedObserver mObserver;
	private MissCallNotificationBuilder mMissCallBuilder;
	private VoiceMailNotificationBuilder mVoicemailBuilder;
	private MessageNotificationBuilder mMessageBuilder;
	private NotificationManager mNotificationManager;

	public NotificationService() {
	}

	@Override
	public void onCreate() {
		super.onCreate();

		// On Android O and later this promotes the service to foreground with id 103 on the
		// "my_service" channel; on older versions it does nothing.
		startForeground();
		// All fireNotification passes and observer callbacks run on this one thread, so builder
		// state is only touched here and passes never overlap.
		final HandlerThread thr = new HandlerThread(TAG, Process.THREAD_PRIORITY_BACKGROUND);
		thr.start();
		mServiceHandler = new ServiceHandler(thr.getLooper(), this);
		mObserver = new OnDataChangedObserver(mServiceHandler);
		// notifyForDescendants is true, so a change to any row URI under these bases also triggers
		// a pass.
		getContentResolver().registerContentObserver(
				EventsContract.Message.CONTENT_URI, true, mObserver);
		getContentResolver().registerContentObserver(
				EventsContract.Call.CONTENT_URI, true, mObserver);
		getContentResolver().registerContentObserver(
				EventsContract.VoiceMail.CONTENT_URI, true, mObserver);
		getContentResolver().registerContentObserver(
				EventsContract.Call.CONTENT_CALLS_WITH_VOICEMAILS_URI, true, mObserver);
		getContentResolver().registerContentObserver(
				EventsContract.GroupChat.CONTENT_URI, true, mObserver);


		// The three builders share this manager, and the channel methods below point each builder
		// at a channel id before notifyEvent is called.
		mNotificationManager = (NotificationManager) getSystemService(
				Context.NOTIFICATION_SERVICE);
		mMessageBuilder = new MessageNotificationBuilder(this, mNotificationManager);
		mMissCallBuilder = new MissCallNotificationBuilder(this, mNotificationManager);
		mVoicemailBuilder = new VoiceMailNotificationBuilder(this, mNotificationManager);

		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
			createNotificationChannels();
		}
	}

	@RequiresApi(api = Build.VERSION_CODES.O)
	private void createNotificationChannels() {
		boolean isExistChannelGroup = false;
		// The user-visible group name "Groups" marks that setup already ran; if it is found,
		// neither group nor channel is created again.
		List<NotificationChannelGroup> notificationChannelGroups = mNotificationManager.getNotificationChannelGroups();
		for (NotificationChannelGroup notificationChannelGroup : notificationChannelGroups) {
			if (notificationChannelGroup.getName().equals("Groups")) {
				isExistChannelGroup = true;
				break;
			}
		}
		if (!isExistChannelGroup) {
			// Both channels are high importance and each is assigned to its group by id before
			// creation, so the groups must be created first, as they are below.
			NotificationChannel chatsChannel = new NotificationChannel("globalMessage:::Chats:::1", "Default", NotificationManager.IMPORTANCE_HIGH);
			NotificationChannel groupsChannel = new NotificationChannel("globalGroups:::Groups:::1", "Default", NotificationManager.IMPORTANCE_HIGH);
			NotificationChannelGroup chatsGroup = new NotificationChannelGroup("Chats", "Chats");
			NotificationChannelGroup groupsGroup = new NotificationChannelGroup("Groups", "Groups");
			chatsChannel.setGroup("Chats");
			groupsChannel.setGroup("Groups");
			mNotificationManager.createNotificationChannelGroup(chatsGroup);
			mNotificationManager.createNotificationChannelGroup(groupsGroup);
			mNotificationManager.createNotificationChannel(chatsChannel);
			mNotificationManager.createNotificationChannel(groupsChannel);
		}
	}

	private void startForeground() {
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			final String NOTIFICATION_CHANNEL_ID = createNotificationChannel();
			Notification.Builder builder = new Notification.Builder(this, NOTIFICATION_CHANNEL_ID);

			Notification notification = builder.setOngoing(false)
					.setSmallIcon(R.drawable.ic_launcher)
					.setCategory(Notification.CATEGORY_SERVICE)
					.build();
			startForeground(103, notification);
		}
	}

	@TargetApi(26)
	private String createNotificationChannel(){
		final String NOTIFICATION_CHANNEL_ID = "my_service";
		String NOTIFICATION_CHANNEL_NAME= "My Background Service1";
		// Minimal importance for the foreground-service notification; re-registering an existing
		// channel id on each start does not reset settings the user changed.
		NotificationChannel notificationChannel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, NOTIFICATION_CHANNEL_NAME, NotificationManager.IMPORTANCE_MIN);
		notificationChannel.setLightColor(Color.BLUE);
		notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);

		NotificationManager notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);

		notificationManager.createNotificationChannel(notificationChannel);
		return NOTIFICATION_CHANNEL_ID;
	}
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Teardown order: the observer stops scheduling, the pending pass is dropped, the thread's
		// looper quits, and the handler is nulled so a late onChange sees null and skips.
		getContentResolver().unregisterContentObserver(mObserver);
		mServiceHandler.removeMessages(MSG_NOTIFY);
		mServiceHandler.getLooper().quit();
		mServiceHandler = null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A null intent (a system restart) or an empty action only keeps the service running; only
		// the fire action schedules a pass, using the same debounce as the observer.
		if (intent != null && !TextUtils.isEmpty(intent.getAction())) {
			final String action = intent.getAction();
			switch (action) {
				case FIRE_NOTIFICATION_ACTION:
					mServiceHandler.removeMessages(MSG_NOTIFY);
					mServiceHandler.sendEmptyMessageDelayed(MSG_NOTIFY, MSG_NOTIFY_DELAY);
					break;
			}
		}
		// The superclass result decides whether the system restarts the service after it is
		// killed.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	public static void startService(final Context context) {
		context.startService(new Intent(context, NotificationService.class));
	}

	public static void stopService(final Context context) {
		context.stopService(new Intent(context, NotificationService.class));
	}

	public static void startServiceAndFireNotifications(final Context context) {
		final Intent intent = new Intent(context, NotificationService.class);
		intent.setAction(FIRE_NOTIFICATION_ACTION);
		context.startService(intent);
	}

	/**
	 * Rebuilds the builders from scratch each pass instead of adding deltas, so rows marked as no
	 * longer new drop out of counts and badge on the next pass.
	 */
	private void fireNotification(final Context context) {
		final Cursor cursor = context.getContentResolver().query(EventsContract.DataColumns.CONTENT_JOIN_URI,
				EventsContract.DataColumns.JOINED_PROJECTION,
				"new > 0",
				null,
				null);
		// Measured before the builders are cleared, so that comparing with eventCountAfter shows
		// whether this pass found more missed call, message and voicemail events than the last one.
		int eventCountBefore = mMessageBuilder.count() + mVoicemailBuilder.count() + mMissCallBuilder.count();
		mMessageBuilder.clear();
		mVoicemailBuilder.clear();
		mMissCallBuilder.clear();
		// With a null cursor the builders stay cleared, so zero counts are broadcast and the badge
		// is set to zero.
		if (cursor != null) {
			while (cursor.moveToNext()) {
				// columns 6 and 7 of the joined projection hold the event type and subtype
				final IEventFactory factory = EventFactoryProvider.getFactoryByType(
						cursor.getInt(6),
						cursor.getInt(7));
				if (factory == null) {
					Log.w(TAG, "Cannot found factory for type:" + cursor.getInt(6)
							+ " and subtype:" + cursor.getInt(7));
					continue;
				}
				// EventData reads type, direction and subtype from the same row; factory.newData
				// builds the object that the builder keeps.
				EventData eventData = new EventData(cursor);
				// Only missed calls count; answered and outgoing calls are dropped.
				if (EventsContract.TYPE_CALL == eventData.getType()) {
					if (EventsContract.DIRECTION_MISSED == eventData.getDirection()) {
						mMissCallBuilder.addEvent(factory.newData(cursor));
					}
				} else if (EventsContract.TYPE_MESSAGE == eventData.getType()) {
					// Outgoing messages are never notified.
					if (EventsContract.DIRECTION_INCOMING != eventData.getDirection()) {
						continue;
					}
					mMessageBuilder.addEvent(factory.newData(cursor));
				} else if (EventsContract.TYPE_VOICEMAIL == eventData.getType()) {
					mVoicemailBuilder.addEvent(factory.newData(cursor));
				} else if (EventsContract.TYPE_GROUP_CHAT == eventData.getType()) {
					// A known group-chat subtype counts only when it is NEW_GROUP; a subtype that
					// maps to no enum value is treated as a plain message. Other event types are
					// ignored.
					EventsContract.GroupChatNotification.SubType subtype = EventsContract.GroupChatNotification.SubType.fromSubtype(eventData.getSubtype());
					if (subtype != null) {
						switch (subtype) {
							case NEW_GROUP:
								mMessageBuilder.addEvent(factory.newData(cursor));
								break;
							default:
								break;
						}
					} else {
						mMessageBuilder.addEvent(factory.newData(cursor));
					}

				}
			}
			cursor.close();
		}
		final int eventCountAfter = mMessageBuilder.count() + mVoicemailBuilder.count() + mMissCallBuilder.count();

		Intent intentCallsVoicemailNotification = new Intent(MISS_CALL_AND_VOICEMAIL_NOTIFICATION_ACTION);
		// Missed calls and voicemails share one count; messages go out separately using the
		// builder's badge count, which need not equal count().
		intentCallsVoicemailNotification.putExtra(EXTRA_COUNT, mMissCallBuilder.count() + mVoicemailBuilder.count());
		context.sendBroadcast(intentCallsVoicemailNotification);

		Intent intentMessage = new Intent(MESSAGE_NOTIFICATION_ACTION);
		intentMessage.putExtra(EXTRA_COUNT, mMessageBuilder.getEventsCountForBadge());
		context.sendBroadcast(intentMessage);

		// Alerts only when the total grew: 3 events before and 3 after (one read, one new) plays
		// nothing, while 3 before and 4 after does.
		if (eventCountAfter > eventCountBefore) {
			// Union of the thread identities of new messages, voicemails and missed calls. Because it
			// is a HashSet, iterator().next() picks an arbitrary thread, not the newest one.
			final Set<Pair<String, Integer>> uniqSet = new HashSet<>(mMessageBuilder.getThreadsSet());
			uniqSet.addAll(mVoicemailBuilder.getThreadsSet());
			uniqSet.addAll(mMissCallBuilder.getThreadsSet());

			if (uniqSet.size() > 1) {
				// With several threads pending and at least one message, the mute policy of the
				// last message in the builder's list decides; on O and later the channel still
				// comes from an arbitrary thread in the set.
				if (mMessageBuilder.count() > 0) {
					final EventData lastNewMessageEvent = mMessageBuilder.getEvents().get(mMessageBuilder.getEvents().size() - 1);
					final Policy policy = new PoliciesRepository().fetch(lastNewMessageEvent.getNumber(), Policy.EVENT_TYPE_MAP.get(lastNewMessageEvent.getType()));
					if (!policy.isMuteEnabledAndValidate()){
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
							playCustomNotificationForChannels(uniqSet.iterator().next());
						}else{
							playDefaultNotification(lastNewMessageEvent.getType(), context);
						}
					}
				} else {
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
						playCustomNotificationForChannels(uniqSet.iterator().next());
					}else {
						// Without messages, pre-O devices play the global default keyed by the
						// event type held in the pair's second element.
						playDefaultNotification(uniqSet.iterator().next().second, context);
					}
				}
			} else {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
					playCustomNotificationForChannels(uniqSet.iterator().next());
				}else {
					// A single thread uses its own policy, which may supply a custom ringtone or
					// fall back to the global one.
					playCustomNotification(uniqSet.iterator().next(), context);
				}
			}
			// Runs after the sound or channel step so that on O and later each builder already
			// holds the channel id chosen for this pass.
			mMissCallBuilder.notifyEvent();
			mMessageBuilder.notifyEvent();
			mVoicemailBuilder.notifyEvent();
		}
		try {
			// The badge sums all three count() values, not the message badge count broadcast
			// above.
			ShortcutBadger.applyCountOrThrow(context, mMissCallBuilder.count() + mVoicemailBuilder.count() + mMessageBuilder.count());
		} catch (final ShortcutBadgeException e) {
			// native badges are not supported on this device
			return;
		}
	}

	@RequiresApi(api = Build.VERSION_CODES.O)
	private void playDefaultNotificationForChannels(int eventType) {
		PoliciesRepository policiesRepository = new PoliciesRepository();
		if (eventType == 1) {
			final Policy globalGroupPolicy = policiesRepository.fetch("settings_global", 1);
			mMessageBuilder.setChannelNotificationId(globalGroupPolicy.getmGroupNotificationId());
			mMissCallBuilder.setChannelNotificationId(globalGroupPolicy.getmGroupNotificationId());
			mVoicemailBuilder.setChannelNotificationId(globalGroupPolicy.getmGroupNotificationId());

		} else {
			final Policy globalSingleMessagePolicy = policiesRepository.fetch("settings_global", 0);
			mMessageBuilder.setChannelNotificationId(globalSingleMessagePolicy.getmMessageNotifcationId());
			mMissCallBuilder.setChannelNotificationId(globalSingleMessagePolicy.getmMessageNotifcationId());
			mVoicemailBuilder.setChannelNotificationId(globalSingleMessagePolicy.getmMessageNotifcationId());

		}
	}


	/**
	 * Always vibrates and plays the global policy's sound for the event type; getRingtoneForUri
	 * falls back to the default notification sound when the URI gives no ringtone.
	 */
	private static void playDefaultNotification(int eventType, final Context context) {
		final PoliciesRepository policiesRepository = new PoliciesRepository();
		final Policy globalMessagePolicy = policiesRepository.fetch("settings_global", Policy.EVENT_TYPE_MAP.get(eventType));
		final Uri uri = globalMessagePolicy.getMessageRingtoneUri();
		vibrateNotification(context, globalMessagePolicy);
		final Ringtone r = getRingtoneForUri(uri, context);
		r.play();
	}

	/**
	 * The pair holds the lookup key first and the event type second; a muted policy yields no
	 * sound and no vibration.
	 */
	private static void playCustomNotification(Pair<String, Integer> identity,
											   final Context context) {
		final PoliciesRepository policiesRepository = new PoliciesRepository();
		Policy policy = policiesRepository.fetch(identity.first,
				Policy.EVENT_TYPE_MAP.get(identity.second));

		if (!policy.isMuteEnabledAndValidate()) {
			Uri uri;
			if (policy.enableCustomNotification()) {
				uri = policy.getMessageRingtoneUri();
			} else {
				// When custom alerts are off, both ringtone and vibration come from the global
				// policy of the same type.
				policy = policiesRepository.fetch("settings_global", policy.getType());
				uri = policy.getMessageRingtoneUri();
			}
			vibrateNotification(context, policy);

			// A null URI or ringtone means vibration only.
			if (uri != null) {
				final Ringtone ringtone = getRingtoneForUri(uri, context);
				if (ringtone != null) {
					ringtone.play();
				}
			}
		}
	}
	@RequiresApi(api = Build.VERSION_CODES.O)
	private void playCustomNotificationForChannels(Pair<String, Integer> identity) {
		final PoliciesRepository policiesRepository = new PoliciesRepository();
		Policy policy = policiesRepository.fetch(identity.first, Policy.EVENT_TYPE_MAP.get(identity.second));
		// Without a custom setting, the global policy of that type supplies the channel instead.
		if (!policy.enableCustomNotification()) {
			policy = policiesRepository.fetch("settings_global", policy.getType());
		}
		if (policy.getType() == 1) {
			if (TextUtils.isEmpty(policy.getmGroupNotificationId())) {
				// Group channel ids are type, colon, identify, so type 1 with identify "abc" gives
				// "1:abc"; saving the policy lets later passes reuse the channel instead of
				// creating it again.
				policy.setmGroupNotificationId(policy.getType() + ":" + policy.getIdentify());
				policy.save();
				NotificationChannel channel = new NotificationChannel(policy.getmGroupNotificationId(), policy.getIdentify(), NotificationManager.IMPORTANCE_DEFAULT);
				// Sound and vibration are fixed when the channel is created; later policy changes
				// do not alter a channel whose id is already saved.
				channel.setSound(policy.getMessageRingtoneUri(), null);
				channel.enableVibration(!policy.getMessageVibrateType().equals(VibrationPreference.Type.TYPE_OFF));
				channel.setGroup("Groups");
				mNotificationManager.createNotificationChannel(channel);
				mMessageBuilder.setChannelNotificationId(policy.getmGroupNotificationId());
				mMissCallBuilder.setChannelNotificationId(policy.getmGroupNotificationId());
				mVoicemailBuilder.setChannelNotificationId(policy.getmGroupNotificationId());
			} else {
				mMessageBuilder.setChannelNotificationId(policy.getmGroupNotificationId());
				mMissCallBuilder.setChannelNotificationId(policy.getmGroupNotificationId());
				mVoicemailBuilder.setChannelNotificationId(policy.getmGroupNotificationId());
			}
		} else {
			if (TextUtils.isEmpty(policy.getmMessageNotifcationId())) {
				// Message channel ids are the policy's identify value itself, and these channels
				// join the "Chats" group.
				policy.setmMessageNotifcationId(policy.getIdentify());
				policy.save();
				NotificationChannel channel = new NotificationChannel(policy.getmMessageNotifcationId(), policy.getIdentify(), NotificationManager.IMPORTANCE_DEFAULT);
				channel.setSound(policy.getMessageRingtoneUri(), null);
				channel.enableVibration(!policy.getMessageVibrateType().equals(VibrationPreference.Type.TYPE_OFF));
				channel.setGroup("Chats");
				mNotificationManager.createNotificationChannel(channel);
			}
			mMessageBuilder.setChannelNotificationId(policy.getmMessageNotifcationId());
			mMissCallBuilder.setChannelNotificationId(policy.getmMessageNotifcationId());
			mVoicemailBuilder.setChannelNotificationId(policy.getmMessageNotifcationId());
		}
	}

	public static void vibrateNotification(final Context context, Policy policy) {
		// Vibrates once with the pattern belonging to the policy's vibration type.
		knockOneTime(context, policy.getMessageVibrateType().getVibrationTime());
	}

	public static void knockOneTime(final Context context, final long[] vibrate) {

		final Vibrator v =
				(Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);

		if (v != null && isKnockingAllowed(context)) {
			// A repeat index of -1 plays the pattern once without looping.
			v.vibrate(vibrate, -1);
		}
	}

	public static boolean isKnockingAllowed(final Context context) {
		final AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		// Only silent mode blocks vibration; vibrate and normal modes both allow it.
		if (audioManager.getRingerMode() == AudioManager.RINGER_MODE_SILENT) {
			return false;
		}
		return true;
	}

	private static Ringtone getRingtoneForUri(final Uri uri, final Context context) {
		Ringtone result = RingtoneManager.getRingtone(context, uri);
		if (result == null) {
			result = RingtoneManager.getRingtone(context, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
		}
		return result;
	}

	/**
	 * Built with the service handler, so callbacks arrive on the background thread; only the
	 * variant that receives a URI reschedules a pass.
	 */
	class OnDataChangedObserver extends ContentObserver {
		public OnDataChangedObserver(Handler handler) {
			super(handler);
		}

		@Override
		public void onChange(boolean selfChange) {
			/*ignore*/
		}

		@Override
		public void onChange(boolean selfChange, Uri uri) {
			// After onDestroy the handler is null, so late changes are ignored.
			if (mServiceHandler != null) {
				mServiceHandler.removeMessages(MSG_NOTIFY);
				mServiceHandler.sendEmptyMessageDelayed(MSG_NOTIFY, MSG_NOTIFY_DELAY);
			}
		}
	}

	/**
	 * Any message starts a full pass; the message contents are not read.
	 */
	final class ServiceHandler extends Handler {
		private final Context context;

		/**
		 * Caches a positive check; once true it is never reset, so the account is not queried
		 * again.
		 */
		boolean isNotifyAllowed = false;

		public ServiceHandler(final Looper looper, final Context context) {
			super(looper);
			this.context = context;
		}

		@Override
		public final void handleMessage(final Message msg) {
			if (isNotifyAllowed()) {
				fireNotification(context);
			}
		}

		private boolean isNotifyAllowed() {
			if (isNotifyAllowed) {
				return true;
			}
			// Without an account, or before the sync-finished value is set, every pass is dropped
			// rather than queued; the first change after sync still picks up all new rows because
			// each pass re-reads them.
			final Account account = Authenticator.getAccount(context);
			if (account != null) {
				final AccountManager accountManager = AccountManager.get(context);
				final String isOk = accountManager.getUserData(account, "com.rinboo.sip.EVENTS_SYNC_FINISHED");
				// Any non-empty value counts as finished.
				if (!TextUtils.isEmpty(isOk)) {
					isNotifyAllowed = true;
					return true;
				}
			}
			return false;
		}
	}
}
