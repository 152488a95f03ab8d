/*
 * Ties the app's SIP service and its helper managers together behind ISipManager, as a lazily
 * created singleton. open starts SipService and installs a handler into SipServiceReceiver, and
 * each broadcast that receiver gets becomes a bind attempt. When the service connects, it is
 * stored in a static field, receivers for registration-state and account broadcasts are
 * registered, and listeners are told the manager is open and ready. register, unregister and
 * networkChanged forward to the stored service and report outcomes through onRegistrationResult.
 * close tears down in order: components, then receivers, then the binding, then a delayed deinit
 * broadcast.
 */
package unique.packagename.sip;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;

import com.jalvatra.sip.AbstractSipManager;
import com.jalvatra.sip.ISipManager;
import com.jalvatra.sip.ISipMediaManager;
import com.jalvatra.sip.ISipMessagesManager;
import com.jalvatra.sip.ISipPresenceManager;
import com.jalvatra.util.Log;

import unique.packagename.VippieApplication;
import unique.packagename.features.avatar.AvatarManager;
import unique.packagename.features.presence.WebPresenceManager;
import unique.packagename.service.SipService;
import unique.packagename.service.SipServiceBinder;

public class SipManager extends AbstractSipManager {

	/**
	 * Static, so getService hands the bound service to any caller; null until onServiceConnected
	 * runs and again after stopSipService.
	 */
	private static SipService mService;

	protected final Context mContext;
	private SipMediaManager mMediaManager;
	private SipMessagesManager mMessagesManager;
	private ISipPresenceManager mPresenceManager;
	private SipMwiManager mMwiManager;
	private static SipManager sInstance;
	/**
	 * Set by open. When it is true, register does not call setRegistering(true).
	 */
	private boolean mIsTriggeredFromPushNotification;
	private boolean mIsMissedCallPushDisplayed;

	public SipManager(Context context) {
		Log.i("SipManager.create()");
		mContext = context;
		mMediaManager = new SipMediaManager(mContext);		
		mMessagesManager = new SipMessagesManager();
		mMwiManager = new SipMwiManager();
		mPresenceManager = new WebPresenceManager(mContext);
		// Presence and avatar managers are registered as listeners once, at construction.
		registerListener(mPresenceManager);
		registerListener(AvatarManager.getInstance());
	}

	private void notifyServiceReady(String message) {
		// The broadcast action decides whether onOpen runs; onReady runs for every message.
		if ("com.rinboo.sip.SERVICE_INITED".equals(message))
			onOpen();
		onReady();
	}

	/**
	 * A Handler built with no Looper argument binds to the thread that creates this SipManager, so
	 * that thread needs a Looper. An IllegalStateException from bindToService means the service is
	 * already bound, so listeners are notified directly instead.
	 */
	private Handler mServiceBindHandler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			try {
				bindToService();
			} catch (IllegalStateException e) {
				Log.w("SipManager bind interrupted: " + e);
				String message = (String) msg.obj;
				notifyServiceReady(message);
			} catch (Exception e) {
				Log.e("SipManager bind error: " + e);
			}
		}
	};

	private BroadcastReceiver mRegStateReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Expects the broadcast to carry extras, since getExtras is not null-checked.
			final int regState = intent.getExtras().getInt("EXTRA_REGSTATE");
			final String regStateMessage = intent.getExtras()
					.getString("EXTRA_REGSTATE_INFO");

			onRegistrationResult(regState, regStateMessage);
		}

	};

	private BroadcastReceiver mAccountsReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Account broadcasts become onAccounts events, which a deferred ParkingSipCall waits
			// for.
			onAccounts();
		}

	};

	private ServiceConnection mServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceDisconnected(ComponentName name) {
			Log.w("ISipService: Disconnected");
			// An unexpected disconnect runs the full close sequence.
			close();
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			Log.i("ISipService: Connected");
			// The binder is cast to SipServiceBinder, so the service must be bound in the same
			// process.
			mService = ((SipServiceBinder) service).getSipService();
			onOpen();
			onReady();
		}
	};

	public static ISipManager getInstance() {
		// Creation happens under the class lock so concurrent first calls build only one instance.
		synchronized (SipManager.class) {
			if (sInstance == null) {
				sInstance = new SipManager(VippieApplication.getContext());
			}
		}
		return sInstance;
	}

	public static SipService getService() {
		return mService;
	}

	@Override
	public synchronized void open(boolean openedFromPushNotification) {
		Log.d("SipManager opening...");
		// Both flags are reset on every open so push state from an earlier session does not carry
		// over.
		mIsTriggeredFromPushNotification = openedFromPushNotification;
		mIsMissedCallPushDisplayed = false;
		// Messages and presence managers open here; mMwiManager opens only after a successful
		// register.
		initSipManagerComponents();
		startSipService();
	}	
	
	private void initSipManagerComponents() {
		mMessagesManager.open(this);
		mPresenceManager.open();
	}
	
	private void destroySipManagerComponents() {

		// Each close has its own try, so a failure in one component does not stop the others.
		// mMwiManager gets the current service, which may be null.
		try {
			mMessagesManager.close();
		} catch (Exception e) {
			Log.e(e);
		}
		try {
			mPresenceManager.close();
		} catch (Exception e) {
			Log.e(e);
		}
		try {
			mMwiManager.close(mService);
		} catch (Exception e) {
			Log.e(e);
		}
	}

	private void registerSipManagerReceivers() {
		// Each receiver is registered on its own; an error on the first is logged and the second
		// is still attempted.
		try {
			mContext.registerReceiver(mRegStateReceiver, new IntentFilter(
					"com.rinboo.sip.REGSTATE_CHANGED"));
			Log.d("SipManager registered regStateReceiver");
		} catch (Exception e) {
			Log.w("SipManager regStateReceiver registration error: " + e);
		}

		try {
			mContext.registerReceiver(mAccountsReceiver, new IntentFilter(
					"com.rinboo.sip.SIP_ACOUNTS_MSG"));
			Log.d("SipManager registered regStateReceiver");
		} catch (Exception e) {
			Log.w("SipManager accountsReceiver registration error: " + e);
		}
	}
	
	private void unregisterSipManagerReceivers() {
		// unregisterReceiver throws IllegalArgumentException for a receiver that is not
		// registered, as when close runs before onOpen; that case is only logged.
		try {
			mContext.unregisterReceiver(mRegStateReceiver);
		} catch (IllegalArgumentException e) {
			Log.d("Reciver was not registered");
		} catch (Exception e) {
			Log.e(e);
		}
		try {
			mContext.unregisterReceiver(mAccountsReceiver);
		} catch (IllegalArgumentException e) {
			Log.d("Reciver was not registered");
		} catch (Exception e) {
			Log.e(e);
		}
		
	}
	
	private void startSipService() {
		// Installed before starting the service so any broadcast SipServiceReceiver gets
		// afterwards reaches this manager's bind handler.
		SipServiceReceiver.handler = mServiceBindHandler;
		try {
			Log.d("SipManager starting service...");
			mContext.startService(new Intent(mContext, SipService.class));
		} catch (Exception e) {
			Log.e(e);
		}
	}

	private synchronized void bindToService() {
		Log.i("SipManager service initialized, binding to service...");

		// Tells the handler a binding already exists; it then notifies listeners without binding
		// again.
		if (mService != null)
			throw new IllegalStateException("SipManager already bound");
		
		// BIND_AUTO_CREATE creates the service if needed; the result arrives later in
		// mServiceConnection.
		mContext.bindService(new Intent(mContext, SipService.class),
				mServiceConnection, Context.BIND_AUTO_CREATE);
	}

	private void unbindFromService() {
		try {
			mContext.unbindService(mServiceConnection);
		} catch (IllegalArgumentException e) {
			Log.d("SipManager Unbinding is not possible");
		} catch (Exception e) {
			Log.e(e);
		}
	}
	
	private void stopSipService() {
		unregisterSipManagerReceivers();
		unbindFromService();
		// The deinit request carries a 1000 ms delay, while mService is cleared as soon as it is
		// sent, so getService returns null from here on.
		int delayMs = 1000;
		Log.d(String.format("SipManager deinit service in %d ms", delayMs));
		Intent intent = SipService.createDeinitIntent(delayMs);
		mContext.sendBroadcast(intent);
		mService = null;		
	}

	@Override
	public void close() {
		// Listeners get registration result 0 before teardown and onClose after it.
		onRegistrationResult(0);
		destroySipManagerComponents();
		stopSipService();
		onClose();
		super.close();
	}

	public void createOrModifyAccount() {
		if (mService != null)
			mService.createOrModifyAccount();
	}

	@Override
	public void register() throws SipManagerException {
		synchronized(this) {
			// Without internet, the call returns without error and without a registration result.
			if (!VippieApplication.internetConnectionAvailable()) {
				Log.w("SipManager - register call ignored, internet connection not available");
				return;
			}
			
			if(!mIsTriggeredFromPushNotification) {
				setRegistering(true);
			}
		}

		try {
			Log.d("SipManager calling sip stack registration...");
			super.register();
			// Throws NullPointerException when no service is bound yet. The catch then reports -1,
			// starts a bind, and rethrows as SipManagerException.
			mService.register();
			Log.d("SipManager sip stack registered");
			// Opened only after the stack registration call has returned.
			mMwiManager.open(mService);
		} catch (Exception e) {
			onRegistrationResult(-1);
			if (mService == null) {
				bindToService();
			}
			throw new SipManagerException(e);
		}
	}

	@Override
	public synchronized void unregister() throws SipManagerException {

		// Does nothing unless registered; success and failure both end with registration result 0.
		if (isRegistered()) {
			Log.d("SipManager - unregistering...");
			try {
				if (mService != null)
					mService.unregister();
				super.unregister();
				Log.d("SipManager - unregistered");
			} catch (Exception e) {
				onRegistrationResult(0);
				throw new SipManagerException(e);
			}
			onRegistrationResult(0);
		}
	}

	@Override
	public synchronized void networkChanged() throws SipManagerException {

		Log.d("SipManager - networkChanged...");
		try {
			// Result 0 is reported after a network change whether it succeeds or fails.
			if (mService != null)
				mService.networkChanged();
			super.networkChanged();

		} catch (Exception e) {
			onRegistrationResult(0);
			throw new SipManagerException(e);
		}
		onRegistrationResult(0);

	}

	@Override
	public ISipMediaManager getMediaManager() {
		return mMediaManager;
	}

	@Override
	public ISipMessagesManager getMessagesManager() {
		return mMessagesManager;
	}

	@Override
	public ISipPresenceManager getPresenceManager() {
		return mPresenceManager;
	}

	@Override
	public AvatarManager getAvatarsManager() {
		return AvatarManager.getInstance();
	}

	@Override
	public void onOpen() {
		Log.d("SipManager onOpen");
		registerSipManagerReceivers();
		super.onOpen();
	}

	public boolean isStartedFromPushNotification() {
		return mIsTriggeredFromPushNotification;
	}

	public boolean isMissedCallPushDisplayed() {
		return mIsMissedCallPushDisplayed;
	}

	public void setMissedCallPushDisplayed(boolean isMissedCallPushDisplayed) {
		this.mIsMissedCallPushDisplayed = isMissedCallPushDisplayed;
	}

	@Override
	public void reloadNatTraversal() {
		if(mService != null) {
			mService.reloadNatTraversal();
		}
	}

	/**
	 * Static handler shared by every receiver instance. startSipService sets it, and broadcasts
	 * that arrive before then are only logged.
	 */
	public static class SipServiceReceiver extends BroadcastReceiver {
		public static Handler handler;

		@Override
		public void onReceive(Context context, Intent intent) {
			Log.d("SipManager service broadcast received: " + intent);

			if (handler != null) {
				// Passes the intent's action as msg.obj, which notifyServiceReady compares with
				// the service-initialized action.
				Message message = handler.obtainMessage(0, intent.getAction());
				handler.sendMessage(message);
			} else {
				Log.w("SipManager: no bind handler set");
			}
		}
	}
}
