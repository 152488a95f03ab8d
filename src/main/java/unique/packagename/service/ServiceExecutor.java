/*
 * Queues ServiceRunnable requests until SipService is bound, then gives each one the service and
 * posts it on the service's handler. execute enqueues the request and either drains the queue at
 * once or triggers registration and a bind. onServiceConnected stores the service and handler and
 * drains the queue. close and closeIfInitOnly both drop queued work and unbind, and a service
 * disconnect calls close.
 */
package unique.packagename.service;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import java.util.LinkedList;
import java.util.Queue;

import unique.packagename.VippieApplication;

public class ServiceExecutor implements IServiceExecutor {

	private static final String TAG = "ServiceExecutor";

	/**
	 * FIFO of requests waiting for a bound service, drained in insertion order.
	 */
	private final Queue<ServiceRunnable> mRequests = new LinkedList<ServiceRunnable>();
	private Context mContext;
	private SipService mSipService;
	private SipServiceBinder mSipServiceBinder;
	private ServiceConnection mServiceConnection;
	/**
	 * Taken from the binder; runnables run on this handler's thread, not the caller's.
	 */
	private Handler mSipHandler;

	
	public ServiceExecutor(Context context) {
		mContext = context;
	}
	
	
	/**
	 * Until a service is bound, every call queues the runnable and asks to register; binding
	 * happens once, since connectToService skips while a connection exists, unless the connection
	 * found the service not running and was dropped.
	 */
	public void execute(ServiceRunnable runnable) {
		mRequests.add(runnable);
		if (mSipService != null) {
			handleWaitingClients();
		} else {
			startService();
			connectToService();
		}
	}
	

	/**
	 * poll removes each runnable before it is used, so one that throws is logged and dropped while
	 * the loop goes on to the next.
	 */
	private synchronized void handleWaitingClients() {
		while (!mRequests.isEmpty()) {
			try {
				ServiceRunnable r = mRequests.poll();
				r.setService(mSipService);
				mSipHandler.post(r);
			} catch (Throwable e) {
				Log.e(TAG, "unhandled error in onServiceReady! ", e);
			}
		}
	}

	
	/**
	 * stopService does nothing, so close only drops queued work and unbinds while the service
	 * keeps running.
	 */
	public synchronized void close() {
		stopService();
		clean();
	}

	
	//clean the executor, but keep running the service (if running)
	public void closeIfInitOnly() {
		clean();
	}
	

	/**
	 * Runnables already posted to the handler still run; only those still queued are discarded.
	 */
	private void clean() {
		mRequests.clear();
		mSipService = null;
		disconnectFromService();
	}

	
	private void startService() {
		VippieApplication.register();
	}

	
	private void stopService() {
		// don't shut down!
	}

		
	private synchronized void connectToService() {
		// A non-null connection means a bind is done or pending, so repeated execute calls bind
		// only once.
		if (mServiceConnection == null) {
			mServiceConnection = new ServiceConnectionImpl();
			Intent intent = new Intent(mContext, SipService.class);
			// BIND_AUTO_CREATE creates the service if it is not already running.
			mContext.bindService(intent, mServiceConnection, Context.BIND_AUTO_CREATE);
		}
	}
	
	
	private void disconnectFromService() {
		if (mServiceConnection != null) {
			if (mSipServiceBinder != null) {
				mSipServiceBinder = null;
			}
			try {
				mContext.unbindService(mServiceConnection);
			} catch (java.lang.IllegalArgumentException e) {
				Log.w(TAG, "disconnection from service failed", e);
			} catch (Exception e){
				Log.e(TAG, "disconnection from service error", e);
			} finally {
				// Cleared even if unbinding threw, so the next connectToService binds again.
				mServiceConnection = null;
			}			
		}
	}

	
	class ServiceConnectionImpl implements ServiceConnection {

		
		public void onServiceDisconnected(ComponentName componentName) {
			Log.w(TAG, "Service disconnected");
			synchronized (ServiceExecutor.this) {
				// Clears the service reference, so the next execute registers and binds again.
				close();
			}
		}

		
		public void onServiceConnected(ComponentName componentName, IBinder binder) {
			SipServiceBinder serviceBinder = (SipServiceBinder) binder;
			synchronized (ServiceExecutor.this) {
				mSipServiceBinder = serviceBinder;
				try{
					mSipService = serviceBinder.getSipService();
					mSipHandler = serviceBinder.getHandler();
					handleWaitingClients();
				} catch (IllegalStateException e) {
					Log.w(TAG, "connected to service but the service is not running", e);
					// Queued runnables are kept; the next execute finds no connection and binds
					// again.
					disconnectFromService();
				}
			}
		}

	}

	
}
