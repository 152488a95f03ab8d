/*
 * Runs a SIP stack through PJSIPManager inside a long-lived Android service kept in the foreground
 * by a notification, with all lifecycle work serialized on one HandlerThread. Start commands
 * schedule an INIT message; the deinit broadcast built by createDeinitIntent schedules DEINIT,
 * which releases the stack and then queues FINISH to stop the service. Before posting, the
 * schedule methods check which messages are still queued. INIT drops a queued FINISH, INIT during
 * a pending DEINIT is deferred through a flag that deinit consumes, and FINISH is skipped while
 * INIT is pending. Call, account and presence methods delegate to PJSIPManager, some posted to the
 * stack thread and some run on the caller's thread, logging PJSIPException instead of rethrowing
 * it.
 */
package unique.packagename.service;

import android.app.ActivityManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;

import com.jalvatra.pjsipwrapper.PJSIPWrapper;
import com.jalvatra.sip.SipUri;
import com.jalvatra.util.Log;

import java.util.List;

import unique.packagename.R;
import unique.packagename.VippieApplication;
import unique.packagename.events.data.EventData;
import unique.packagename.service.pjsip.PJSIPException;
import unique.packagename.service.pjsip.PJSIPManager;
import unique.packagename.tabs.TabsFragmentActivity;
import unique.packagename.util.ServiceForegroundController;

public class SipService extends Service {

	/**
	 * Builds the broadcast that asks the service to shut the stack down; the delay is in
	 * milliseconds and goes straight to sendEmptyMessageDelayed. The receiver is registered in
	 * init and unregistered in deinit, so the broadcast only has an effect while the stack is
	 * initialized.
	 */
	public static Intent createDeinitIntent(int delay) {
		Intent intent = new Intent(INTENT_ACTION_SERVICE_DEINIT);
		intent.putExtra(INTENT_ACTION_SERVICE_DEINIT_EXTRA_DELAY, delay);
		return intent;
	}

	/**
	 * Prefixing with the class name keeps the action distinct from other apps' actions.
	 */
	private static final String INTENT_ACTION_SERVICE_DEINIT = SipService.class.getName() + ".SERVICE_DEINIT";
	private static final String INTENT_ACTION_SERVICE_DEINIT_EXTRA_DELAY = "delay";

	private static final String ACTION_NOTIFICATION = SipService.class.getName() + ".SHOW_NOTIFICATION";

	/**
	 * Installed as the process default handler: logs every stack frame of the uncaught exception,
	 * one line per frame, then hands off to the handler that was default before, so the usual
	 * crash handling still happens.
	 */
	public class SipServiceUncaughtExceptionHandler implements Thread.UncaughtExceptionHandler {
		private Thread.UncaughtExceptionHandler mDefaultHandler;

		public SipServiceUncaughtExceptionHandler(Thread.UncaughtExceptionHandler defaultHandler) {
			this.mDefaultHandler = defaultHandler;
		}

		@Override
		public void uncaughtException(Thread t, Throwable e) {
			if (e != null) {
				StackTraceElement[] trace = e.getStackTrace();
				if (trace != null) {
					for (StackTraceElement el : trace) {
						Log.e(String.format("%s:%s (%s:%d)", el.getClassName(), el.getMethodName(), el.getFileName(),
								el.getLineNumber()));
					}
				}
			}

			// Null when no default handler existed at install time; the exception is then only
			// logged.
			if (mDefaultHandler != null) {
				mDefaultHandler.uncaughtException(t, e);
			}
		}
	}

	/************* intents extras for notification *************/

	private static final String EXTRA_NOTIFICATION_ICON_RES_ID = "icon_res_id";

	private static final String EXTRA_NOTIFICATION_TITLE = "title";

	private static final String EXTRA_NOTIFICATION_TEXT = "text";

	private static final String EXTRA_NOTIFICATION_TICKER_TEXT = "ticker_text";

	private static final String EXTRA_NOTIFICATION_ACTIVITY_CLASS_NAME = "activity";

	private static final String EXTRA_NOTIFICATION_ACTIVITY_FLAGS = "activity_flags";

	private static final String EXTRA_NOTIFICATION_ACTIVITY_EXTRAS = "activity_extras";

	/**
	 * show notification with data from intent extras
	 * 
	 * @param intent
	 */
	private void showNotificationFromIntent(Intent intent) {
		// Icon defaults to the inactive icon and activity flags to 0. Class.forName throws for a
		// missing or unknown class name; Throwable is caught, so any failure is only logged and
		// startForeground is not called.
		try {
			int iconResourceId = intent.getIntExtra(EXTRA_NOTIFICATION_ICON_RES_ID, R.drawable.icon_inactive);
			String title = intent.getStringExtra(EXTRA_NOTIFICATION_TITLE);
			String text = intent.getStringExtra(EXTRA_NOTIFICATION_TEXT);
			String tickerText = intent.getStringExtra(EXTRA_NOTIFICATION_TICKER_TEXT);
			String activityClassName = intent.getStringExtra(EXTRA_NOTIFICATION_ACTIVITY_CLASS_NAME);
			int activityFlags = intent.getIntExtra(EXTRA_NOTIFICATION_ACTIVITY_FLAGS, 0);
			Class<?> activityClass = Class.forName(activityClassName);
			Bundle activityExtras = intent.getBundleExtra(EXTRA_NOTIFICATION_ACTIVITY_EXTRAS);
			mForegroundController.startForeground(iconResourceId, title, text, tickerText, activityClass, activityFlags,
					activityExtras);
		} catch (Throwable error) {
			Log.e("SipService show notification error: " + error, error);
		}
	}

	private BroadcastReceiver mSipServiceBroadcastReceiver;

	private void registerBroadcastReceiver() {
		// Guard makes repeated init calls register only once; on failure the field is reset so the
		// next init tries again.
		if (mSipServiceBroadcastReceiver == null) {
			try {
				IntentFilter intentFilter = new IntentFilter();
				intentFilter.addAction(INTENT_ACTION_SERVICE_DEINIT);
				mSipServiceBroadcastReceiver = new SipServiceBroadcastReceiver();
				registerReceiver(mSipServiceBroadcastReceiver, intentFilter);
			} catch (Exception e) {
				Log.e("SipService error while registering receiver");
				mSipServiceBroadcastReceiver = null;
			}
		}
	}

	private void unregisterBroadcastReceiver() {
		if (mSipServiceBroadcastReceiver != null) {
			try {
				unregisterReceiver(mSipServiceBroadcastReceiver);
			} catch (Exception e) {
				Log.e("SipService error while unregistering receiver");
			}
			// Cleared even when unregistering threw, so the next register always creates a fresh
			// receiver.
			mSipServiceBroadcastReceiver = null;
		}
	}

	class SipServiceBroadcastReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// The filter holds only the deinit action; a missing delay extra means 0, an immediate
			// DEINIT.
			if (INTENT_ACTION_SERVICE_DEINIT.equals(action)) {
				int delay = intent.getIntExtra(INTENT_ACTION_SERVICE_DEINIT_EXTRA_DELAY, 0);
				scheduleDeinit(delay);
			}
		}
	}

	/**
	 * Message codes handled by ServiceHandler on the stack thread; their queued presence is what
	 * the schedule methods inspect.
	 */
	private static final int MSG_INIT = 1;
	private static final int MSG_DEINIT = 2;
	private static final int MSG_FINISH = 3;

	private HandlerThread mSipStackThread = null;
	private ServiceHandler mHandler;
	private IBinder mBinderNew;
	private ServiceForegroundController mForegroundController;

	@Override
	public synchronized void onCreate() {
		Log.i("SipService: onCreate pid: " + android.os.Process.myPid());

		super.onCreate();

		mForegroundController = new ServiceForegroundController(this);
		String title = getString(R.string.app_name);
		String text = "";
		mForegroundController.startForeground(R.drawable.icon_inactive, title, text, null, TabsFragmentActivity.class,
				0, null);

		setupUncaughtExceptionHandler();

		// The thread is nulled in onDestroy, so a new instance always gets a new thread.
		if (mSipStackThread == null) {
			mSipStackThread = new HandlerThread("SipServiceThread", android.os.Process.THREAD_PRIORITY_DEFAULT);
			mSipStackThread.start();
		}

		mHandler = new ServiceHandler(mSipStackThread.getLooper());
		mBinderNew = new SipServiceBinder(this, mHandler);
	}

	/**
	 * Set when INIT is requested while DEINIT is still queued; deinit consumes it and reschedules
	 * INIT, and scheduleDeinit clears it so a newer deinit request cancels the deferred INIT.
	 */
	private boolean mInitCalledWhileDeinitScheduled;

	/**
	 * Example: DEINIT already ran and FINISH is queued when a start command arrives; FINISH is
	 * removed so the service survives, and with no DEINIT queued, INIT is posted 100 ms later.
	 */
	private synchronized void scheduleInit() {
		if (mHandler.hasMessages(MSG_FINISH)) {
			Log.d("SipService removed FINISH requests");
			mHandler.removeMessages(MSG_FINISH);
		}
		if (mHandler.hasMessages(MSG_DEINIT)) {
			mInitCalledWhileDeinitScheduled = true;
			Log.d("SipService INIT will be scheduled after pending DEINIT will be finished");
		} else {
			Log.d("SipService MSG_INIT");
			mHandler.sendEmptyMessageDelayed(MSG_INIT, 100);
		}
	}

	private synchronized void scheduleDeinit(int delay) {
		Log.d("SipService scheduling DEINIT - delay:" + delay);
		mInitCalledWhileDeinitScheduled = false;
		// Only the first request counts: deinit(5000) followed by deinit(0) still runs DEINIT at
		// 5000 ms, though the second call does clear the deferred-INIT flag.
		if (!mHandler.hasMessages(MSG_DEINIT)) {
			mHandler.sendEmptyMessageDelayed(MSG_DEINIT, delay);
			Log.d("SipService scheduled DEINIT");
		} else {
			Log.e("SipService DEINIT already scheduled");
		}
	}

	private synchronized void scheduleFinish() {
		Log.d("SipService scheduling FINISH");
		// Skipping FINISH while INIT is pending stops the service from being stopped just before
		// it re-initializes.
		if (!mHandler.hasMessages(MSG_INIT)) {
			mHandler.sendEmptyMessage(MSG_FINISH);
			Log.d("SipService scheduled finish");
		} else {
			Log.d("SipService FINISH not scheduled because of pending INIT");
		}
	}

	final class ServiceHandler extends Handler {
		public ServiceHandler(Looper looper) {
			super(looper);
		}

		@Override
		public final void handleMessage(Message msg) {
			// Runs on the stack thread. DEINIT calls scheduleFinish only after deinit returns.
			// Trace: deinit sees the deferred flag and posts INIT, scheduleFinish then finds INIT
			// queued and posts no FINISH.
			super.handleMessage(msg);
			switch (msg.what) {
			case MSG_INIT: {
				init();
				break;
			}
			case MSG_DEINIT: {
				deinit();
				scheduleFinish();
				break;
			}
			case MSG_FINISH: {
				Log.d("SipService stopping...");
				// stopSelf leads to onDestroy, which quits the stack thread.
				stopSelf();
				break;
			}
			default:
				break;
			}
		}
	}

	/**
	 * Wraps whatever the default handler is when onCreate runs, so a second onCreate in the same
	 * process wraps the first wrapper.
	 */
	private void setupUncaughtExceptionHandler() {
		Thread.UncaughtExceptionHandler currentHandler = Thread.getDefaultUncaughtExceptionHandler();

		// wrap the current default handler so stack traces get logged first
		Thread.setDefaultUncaughtExceptionHandler(new SipServiceUncaughtExceptionHandler(currentHandler));
	}

	/**
	 * Initialization state lives in PJSIPManager's static state, not in this service instance.
	 */
	private synchronized boolean isInited() {
		return PJSIPManager.isInited();
	}

	@Override
	public void onDestroy() {
		Log.v("SipService: onDestroy");

		deinit();

		mForegroundController.stopForeground();

		mSipStackThread.quit();
		mSipStackThread = null;

		super.onDestroy();
		Log.v("SipService: onDestroy finished");
	}

	@Override
	public IBinder onBind(Intent intent) {
		Log.v("SipService: onBind: " + intent);
		return mBinderNew;
	}

	@Override
	public boolean onUnbind(Intent intent) {
		Log.v("SipService: onUnbind: " + intent);
		return super.onUnbind(intent);
	}

	private boolean handleIntent(Intent intent) {
		// A null intent, as delivered on a sticky restart, and any action other than the
		// notification one both return false.
		if (intent != null) {
			String action = intent.getAction();
			if ((ACTION_NOTIFICATION.equals(action))) {
				showNotificationFromIntent(intent);
				return true;
			}
		}
		return false;
	}

	/**
	 * True if any running process name equals the given package name; a null process list gives
	 * false.
	 */
	public static boolean isAppRunning(final Context context, final String packageName) {
		final ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);

		final List<ActivityManager.RunningAppProcessInfo> procInfos = activityManager.getRunningAppProcesses();
		if (procInfos != null) {
			for (final ActivityManager.RunningAppProcessInfo processInfo : procInfos) {
				if (processInfo.processName.equals(packageName)) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Checks only the top activity of the most recent task against the package name.
	 */
	public boolean isForeground(String myPackage) {
		ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningTaskInfo> runningTaskInfo = manager.getRunningTasks(1);

		ComponentName componentInfo = runningTaskInfo.get(0).topActivity;
		if (componentInfo.getPackageName().equals(myPackage)) {
			return true;
		}
		return false;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		try {

			boolean applicationInForeground = VippieApplication.isApplicationInForeground();
			Log.v("SipService: onStartCommand: " + intent);

			android.util.Log.e("TESTY", "aplikacja działa  " + applicationInForeground + "  intent jest nullem "
					+ (intent == null));
			if (applicationInForeground) {
				if (!handleIntent(intent)) {
					scheduleInit();
				} else {
					scheduleDeinit(0);
				}

			}
		} catch (Exception e) {
			Log.e("SipService: onStartCommand error: " + e);
		}

		return START_STICKY;
	}

	/**
	 * Order: release wifi locks and leave the foreground unless settings keep the register icon,
	 * then unregister the receiver. Only after that is the stack released, and only if it is
	 * inited. Unregistering means deinit broadcasts are ignored until the next init. Any exception
	 * is logged and skips the remaining steps.
	 */
	private void deinit() {
		try {

			releaseWifiLock();

			if (!VippieApplication.getSettings().getRegisterIconShow()) {
				stopForeground(true);
			}

			Log.d("SipService deiniting...");
			unregisterBroadcastReceiver();
			if (isInited()) {
				release();
				Log.d("SipService deinited");
			} else {
				Log.w("SipService deinit skipped - service not inited");
			}

			// Consumes the flag set by scheduleInit, so the deferred INIT is posted once and, in
			// the DEINIT message path, blocks the following FINISH.
			if (mInitCalledWhileDeinitScheduled) {
				Log.d("SipService scheduling waiting INIT");
				mInitCalledWhileDeinitScheduled = false;
				scheduleInit();
			}
		} catch (Exception e) {
			Log.e("SipService: Error while deiniting:" + e);
		}
	}

	/**
	 * Runs on the stack thread via MSG_INIT. First time: lock wifi, register the receiver, then
	 * create, init and configure the account before broadcasting INITED. Already inited: ensure
	 * the account, re-register and broadcast ALREADY_INITED. A PJSIPException skips the rest and
	 * the readiness broadcast, leaving locks and receiver in place.
	 */
	private void init() {
		PJSIPManager.setContext(this);
		Log.v("SipService: Initializing...");

		try {
			if (!isInited()) {
				acquireWifiLock();
				registerBroadcastReceiver();
				PJSIPManager.create();
				PJSIPManager.init(getApplicationContext());
				PJSIPManager.createOrModifyAccount();

				Log.i("SipService: Initialized");

				notifyServiceReady(SipServiceCallbacks.INTENT_SERVICE_INITED);
			} else {
				if (!PJSIPManager.isCreatedAccount()) {
					PJSIPManager.createOrModifyAccount();
				}
				Log.w("SipService: Already inited");
				PJSIPManager.register();
				notifyServiceReady(SipServiceCallbacks.INTENT_SERVICE_ALREADY_INITED);
			}
		} catch (PJSIPException e) {
			Log.e(e);
		}

		Log.v("SipService: Initializing - finished");
	}

	/**
	 * Posting queues the broadcast behind the message being handled, so receivers hear of
	 * readiness only after init has returned.
	 */
	private void notifyServiceReady(final String action) {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				Intent intent = new Intent(action);
				sendBroadcast(intent);
			}
		});
	}

	private void release() {
		Log.v("SipService: Releasing...");

		try {
			PJSIPManager.release();
		} catch (PJSIPException e) {
			Log.e(e);
		}

		// The push service is unregistered only when push notifications are disabled in settings.
		if (!VippieApplication.getSettings().isPushNotificationEnabled())
			VippieApplication.unregisterPushNotificationService();

		Log.v("SipService: Releasing - finished");
	}

	/**
	 * Static, so the locks are shared by every service instance in the process; null means not
	 * created.
	 */
	private static WifiManager.WifiLock mWifiLock;
	private static WifiManager.WifiLock mWifiLockHighPerf;
	private PowerManager.WakeLock mWakeLock;

	private synchronized void acquireWifiLock() {
		WifiManager manager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);

		// Each lock is created and acquired once; on failure the field is reset so the next init
		// tries again.
		if (mWifiLock == null) {
			try {
				Log.d("SipService acquiring WIFI_MODE_FULL wifi lock...");
				mWifiLock = manager.createWifiLock(WifiManager.WIFI_MODE_FULL, VippieApplication.class.getSimpleName());
				if (!mWifiLock.isHeld()) {
					mWifiLock.acquire();
					Log.d("SipService WIFI_MODE_FULL wifi lock acquired");
				}
			} catch (Exception e) {
				Log.e("SipService Error acquiring WIFI_MODE_FULL wifi lock: " + e);
				mWifiLock = null;
			}
		}

		if (mWifiLockHighPerf == null) {
			try {
				Log.d("SipService acquiring WIFI_MODE_FULL_HIGH_PREF wifi lock...");
				mWifiLockHighPerf = manager.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF,
						VippieApplication.class.getSimpleName());
				if (!mWifiLockHighPerf.isHeld()) {
					mWifiLockHighPerf.acquire();
					Log.d("SipService WIFI_MODE_FULL_HIGH_PREF wifi lock acquired");
				}
			} catch (Exception e) {
				Log.e("SipService Error acquiring WIFI_MODE_FULL_HIGH_PREF wifi lock: " + e);
				mWifiLockHighPerf = null;
			}
		}
	}

	/**
	 * A field is cleared only after a held lock was released; a lock that is not held stays
	 * referenced.
	 */
	private synchronized void releaseWifiLock() {
		if (mWifiLock != null) {
			try {
				if (mWifiLock.isHeld()) {
					mWifiLock.release();
					mWifiLock = null;
					Log.d("SipService WIFI_MODE_FULL wifi lock released");
				}
			} catch (Exception e) {
				Log.e("SipService Error releasing WIFI_MODE_FULL wifi lock: " + e);
			}
		}

		if (mWifiLockHighPerf != null) {
			try {
				if (mWifiLockHighPerf.isHeld()) {
					mWifiLockHighPerf.release();
					mWifiLockHighPerf = null;
					Log.d("SipService WIFI_MODE_FULL_HIGH_PREF wifi lock released");
				}
			} catch (Exception e) {
				Log.e("SipService Error releasing WIFI_MODE_FULL_HIGH_PREF wifi lock: " + e);
			}
		}
	}

	/**
	 * Call-control methods run on the caller's thread, not the stack thread, and only log
	 * PJSIPException.
	 */
	public void acceptCall(int callId, boolean video) {
		try {
			PJSIPManager.acceptCall(callId, video);
		} catch (PJSIPException e) {
			Log.e(e);
		}
	}

	public int makeCall(SipUri uri, boolean video, boolean secure) {
		// Stays -1 when PJSIPManager throws, so callers see -1 as a failed call.
		int id = -1;
		try {
			id = PJSIPManager.makeCall(uri, video, secure);
		} catch (PJSIPException e) {
			Log.e(e);
		}
		return id;
	}

	public int makeCallToParking(SipUri uri, boolean video, String replaceHeader) {
		try {
			return PJSIPManager.makeCallToParking(uri, video, replaceHeader);
		} catch (PJSIPException e) {
			Log.e(e);
		}
		return -1;
	}

	public void rejectCall(int callId) {
		try {
			PJSIPManager.rejectCall(callId);
		} catch (PJSIPException e) {
			Log.e(e);
		}
	}

	public void releaseCall(int callId) {
		try {
			PJSIPManager.releaseCall(callId);
		} catch (PJSIPException e) {
			Log.e(e);
		}
	}

	/**
	 * Posted so the account change is ordered after any queued INIT or DEINIT.
	 */
	public void createOrModifyAccount() {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				try {
					PJSIPManager.createOrModifyAccount();
				} catch (PJSIPException e) {
					Log.e(e);
				}
			}
		});
	}

	public void register() {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				try {

					// Transports are created on the port from settings before registering.
					PJSIPWrapper.createTransports(VippieApplication.getSettings().getSipPort());

					PJSIPManager.register();
				} catch (PJSIPException e) {
					Log.e(e);
				}
			}
		});

	}

	public void unregister() {
		PJSIPManager.unregister();
	}

	public void networkChanged() {
		PJSIPManager.networkChanged();
	}

	public int getAccountID() {
		return PJSIPManager.getAccountID();
	}

	public int getRegistrationStatus() {
		return PJSIPManager.getRegistrationStatus();
	}

	public void sendDTMF(int callId, String digits, int type) {
		try {
			PJSIPManager.dialDTMF(callId, digits, type);
		} catch (PJSIPException e) {
			Log.e(e);
		}
	}

	public boolean sendInfo(String body, SipUri uri, String mimeType, String contentId) {
		// True unless PJSIPManager throws PJSIPException.
		boolean success = true;
		try {
			PJSIPManager.sendInfo(body, uri, mimeType, contentId);
		} catch (PJSIPException e) {
			Log.e(e);
			success = false;
		}
		return success;
	}

	public int sendMessage(EventData eventData) {
		return PJSIPManager.sendMessage(eventData);
	}

	public void setCallHold(int callID, boolean hold) {
		try {
			PJSIPManager.setCallHold(callID, hold);
		} catch (PJSIPException e) {
			Log.e(e);
		}
	}

	public void setCallReinvite(int callID) {
		try {
			PJSIPManager.setCallReinvite(callID);
		} catch (PJSIPException e) {
			Log.e(e);
		}
	}

	public void addToConference(int callID) {
		PJSIPManager.addToConference(callID);
	}

	public void removeFromConference(int callID) {
		PJSIPManager.removeFromConference(callID);
	}

	public void transferCall(int callID, SipUri uri) {
		try {
			PJSIPManager.transferCall(callID, uri);
		} catch (PJSIPException e) {
			Log.e(e);
		}
	}

	public void transferCalls(int callID, int replaceWithCallID) {
		try {
			PJSIPManager.transferCalls(callID, replaceWithCallID);
		} catch (PJSIPException e) {
			Log.e(e);
		}
	}

	public void setCodecPriority(final String codec, final int priority, final int coder) {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				PJSIPManager.setCodecPriority(codec, priority, coder);
			}
		});
	}

	public void publishMyPresence(final int activity, final String note) {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				int status = PJSIPManager.publishMyPresence(activity, note);
				Log.v(String.format("SipService presence published (%d) status: %d text: %s", status, activity, note));
			}
		});
	}

	public int subscribeForPresence(SipUri uri, boolean onOff) {
		return PJSIPManager.subscribeForPresence(uri, onOff);
	}

	public int sendPresenceSubscribeRequestResponse(String uri, boolean onOff) {
		return PJSIPManager.sendPresenceSubscribeRequestResponse(uri, onOff);
	}

	public void rlmiSubscribeToList(final String uri) {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				int status = PJSIPManager.rlmiSubscribeToList(uri);
				Log.d("SipService rlmiSubscribeToList status:" + status);
			}
		});
	}

	public int rlmiUnsubscribeFromList(String uri) {
		return PJSIPManager.rlmiUnsubscribeFromList(uri);
	}

	public void reloadNatTraversal() {
		PJSIPManager.reloadNatTraversal();
	}

	public float getMosCallQuality(int callId) {
		return 0;
	}

}
