/*
 * Application object that keeps process-wide static state. This covers the instance used as
 * context, a lazily built settings cache, the web server address builder, the contacts repository,
 * the foreground and running flags, and the exit and restart switches. It also drives SIP
 * start-up: register posts to the main thread, checks the account, attaches a listener and opens
 * the SIP manager. That listener registers once the manager reports ready and remembers a
 * successful registration. clearData and releaseSettings invalidate the caches so later reads see
 * the store afresh.
 */
package unique.packagename;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.google.android.gms.analytics.Tracker;
import com.jalvatra.sip.ISipManager;
import com.jalvatra.util.Log;
import com.jalvatra.sip.SipUri;

import unique.packagename.calling.CallActivity;
import unique.packagename.contacts.ContactsRepository;
import unique.packagename.db.DataProviderHelper;
import unique.packagename.features.FeaturesManager;
import unique.packagename.messages.MessagesFragmentActivity;
import unique.packagename.service.cloud.CloudMessagingUtil;
import unique.packagename.settings.AndroidSettings;
import unique.packagename.settings.SettingsManagerImpl;
import unique.packagename.sip.SipManager;
import unique.packagename.util.VersionManager;
import unique.packagename.util.imageloader.AppImageLoader;
import unique.packagename.version.VParameters;

/**
 * The application: holds the app-wide state the services, receivers and screens share.
 */
public class VippieApplication extends Application {

	private static VippieApplication sInstance;
	private static AndroidSettings sSettings;
	private static final WAServersProvider sWAServersProvider = new WAServersProvider();

	@Override
	public void onCreate() {
		super.onCreate();
		// Set first, because getSettings, the web server provider and the other helpers read
		// sInstance.
		sInstance = this;
		sHelloChecked = false;
		sApplicationForeground = false;
		releaseSettings();
		sWAServersProvider.reset();
		FeaturesManager.release();
	}

	public static Context getContext() {
		return sInstance;
	}

	public static AssetManager getAssetsManager() {
		return sInstance.getAssets();
	}

	/**
	 * Lazily created and cached; synchronized so two threads cannot build two instances. After
	 * releaseSettings, the next call builds a fresh one from the store.
	 */
	public static synchronized AndroidSettings getSettings() {
		if (sSettings == null) {
			sSettings = new SettingsManagerImpl(sInstance);
		}
		return sSettings;
	}

	/** Drops the cached settings; the next getSettings() reads the store again. */
	public static synchronized void releaseSettings() {
		sSettings = null;
	}

	public static WAServersProvider getWAServersProvider() {
		return sWAServersProvider;
	}

	private static final ContactsRepository sContactsRepository = new ContactsRepository();

	public static ContactsRepository getContactsRepository() {
		return sContactsRepository;
	}

	private static volatile boolean sApplicationForeground;
	private static volatile boolean sApplicationRunning;
	private static Tracker sTracker;

	/** Set by the screens: true while one of them is resumed. */
	public static void setApplicationForeground(boolean foreground) {
		sApplicationForeground = foreground;
	}

	/** True while a screen is shown, and while the session runs without one (boot, push). */
	public static boolean isApplicationInForeground() {
		// For example, after a push start with no screen resumed this is still true; after exitApp
		// it turns false once the screens are no longer resumed.
		return sApplicationForeground || sApplicationRunning;
	}

	/** Set once the user's session has been started (Main, or the boot auto start). */
	public static void setApplicationRunning(boolean running) {
		sApplicationRunning = running;
	}

	/** The analytics tracker, or null when analytics are off. */
	public static synchronized Tracker getTracker() {
		// Built once when analytics are enabled; with them disabled, every call returns null.
		if (sTracker == null && VParameters.GOOGLE_ANALYTICS_ENABLED) {
			sTracker = new Tracker();
		}
		return sTracker;
	}

	private static volatile boolean sRestartOnExit;

	/** After the next exitApp, the app starts again from Main (e.g. after a logout). */
	public static void setRestartOnExit(boolean restart) {
		sRestartOnExit = restart;
	}

	/** Closes every open screen of the app; call on the main thread. */
	public static void exitApp() {
		// Cleared first so that isApplicationInForeground drops to false as the screens close.
		sApplicationRunning = false;
		ActivityFinishRequestHandler.finishAll();
		if (sRestartOnExit) {
			// The restart happens once: the flag is cleared before the app is started again.
			sRestartOnExit = false;
			Intent intent = sInstance.getPackageManager().getLaunchIntentForPackage(sInstance.getPackageName());
			// FLAG_ACTIVITY_NEW_TASK is needed because the start comes from the application
			// context rather than from a screen.
			sInstance.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP));
		}
	}

	private static volatile boolean sHelloChecked;

	/** True once the server's version check (hello) answered in this process. */
	public static boolean wasHelloChecked() {
		return sHelloChecked;
	}

	public static void setHelloCheck(boolean checked) {
		sHelloChecked = checked;
	}

	public static void initImageLoader(Context context) {
		AppImageLoader.init(context);
	}

	/** The event factories are built with EventFactoryProvider itself; nothing is left to set up here. */
	public static void initFactories(Context context) {
	}

	public static FeaturesManager getFeaturesManager() {
		return FeaturesManager.getInstance();
	}

	/** Shows the message as a toast; callable from any thread. */
	public static void showToast(final int stringResId) {
		// Toasts must be made on the main thread, so the call is posted to the main looper.
		new android.os.Handler(android.os.Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				android.widget.Toast.makeText(sInstance, stringResId, android.widget.Toast.LENGTH_LONG).show();
			}
		});
	}

	public static SipManager getSipManager() {
		return (SipManager) SipManager.getInstance();
	}

	/** Opens the SIP manager; it registers once SipService is bound. */
	public static void register() {
		openSipManager(false);
	}

	/** As register(), for a push that announces a call while the app does not run. */
	public static void registerFromPushNotification() {
		setApplicationRunning(true);
		openSipManager(true);
	}

	private static void openSipManager(final boolean fromPush) {
		// Posted to the main thread, so the account check runs when the task runs, not when
		// register was called.
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (!isRegisterPossible())
					return;
				SipManager sipManager = getSipManager();
				// The listener is attached before open so that the onReady following open reaches
				// it.
				sipManager.registerListener(sRegisterWhenReady);
				sipManager.open(fromPush);
			}
		});
	}

	private static final ISipManager.SipManagerListener sRegisterWhenReady = new ISipManager.SipManagerListener() {
		@Override
		public void onReady(ISipManager manager) {
			try {
				// A failure to start registration is only logged; the manager is left open.
				manager.register();
			} catch (ISipManager.SipManagerException e) {
				Log.e(e);
			}
		}

		@Override
		public void onRegistrationResult(ISipManager manager, int code, int previousCode, String reason) {
			// Only 200 is recorded. This flag is what isAutoRegisterPossible reads, so one success
			// enables later automatic registration.
			if (code == 200)
				getSettings().setWasRegistered(true);
		}

		@Override
		public void onRegistrationStarted(ISipManager manager) {
		}

		@Override
		public void onOpen(ISipManager manager) {
		}

		@Override
		public void onClose(ISipManager manager) {
		}

		@Override
		public void onAccounts(ISipManager manager) {
		}
	};

	public static boolean internetConnectionAvailable() {
		ConnectivityManager cm = (ConnectivityManager) sInstance.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A missing connectivity service and a missing active network both count as offline.
		NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	/** An activated account with a user name can register with the SIP server. */
	public static boolean isRegisterPossible() {
		AndroidSettings settings = getSettings();
		// Both conditions are needed: an activated account and a user name that is neither null
		// nor empty.
		return settings.isActivated() && !TextUtils.isEmpty(settings.getUserName());
	}

	/** Registration starts without the user only once the account has registered before. */
	public static boolean isAutoRegisterPossible() {
		return getSettings().getWasRegistered();
	}

	public static void registerPushNotificationService() {
		CloudMessagingUtil.sendCloudTokenToAPIServer(true);
	}

	public static void unregisterPushNotificationService() {
		CloudMessagingUtil.sendCloudTokenToAPIServer(false);
	}

	/** Hands the number to the phone's own dialer (e.g. an emergency number). */
	public static void nativeCall(Activity activity, String number) {
		activity.startActivity(new Intent(Intent.ACTION_DIAL, Uri.fromParts("tel", number, null)));
	}

	/** Type 2 opens the conversation with the number; any other type calls it. */
	public static void handleNumber(Activity activity, SipUri uri, int type) {
		// Example: type 2 opens messaging with the address, while type 0 or 1 places a call on its
		// formatted form.
		if (type == 2) {
			activity.startActivity(MessagesFragmentActivity.newInstance(activity, uri, null));
		} else {
			CallActivity.makeOutgoingCall(activity, uri.buildFormattedUri(), false);
		}
	}

	public static String getAppVersion() {
		return VersionManager.getAppVersion();
	}

	/** The name of the contact with this phone number; the number itself when none has it. */
	public static String getDisplayName(String number) {
		com.jalvatra.contacts.Contact contact = unique.packagename.contacts.ContactsDAOProvider.getProvider()
				.fetchByPhoneNumber(number, false);
		// Falls back to the number when no contact matches or the contact's name is empty; for
		// example, an unknown 123 returns 123.
		return contact == null || TextUtils.isEmpty(contact.getDisplayName()) ? number : contact.getDisplayName();
	}

	/** Removes the user's settings and data, as after a logout. */
	public static void clearData(Context context) {
		// commit writes the cleared preferences synchronously, so the settings rebuilt after
		// releaseSettings read the empty store.
		PreferenceManager.getDefaultSharedPreferences(context).edit().clear().commit();
		releaseSettings();
		// The web server base came from the cleared settings, so it must be read again.
		sWAServersProvider.reset();
		FeaturesManager.release();
		DataProviderHelper.clearAllData(context);
	}
}
