/*
 * Runs the events sync adapter both when the sync framework binds to it and, through startService,
 * on a new thread per start; a static lock serializes these manual runs.
 */
package unique.packagename.events.sync;

import android.accounts.Account;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SyncResult;
import android.os.Bundle;
import android.os.IBinder;

import unique.packagename.contacts.auth.Authenticator;
import unique.packagename.events.EventsContract;

/**
 * Hosts the events sync adapter for the system's sync framework, and runs a sync at once on its
 * own thread when started.
 */
public class EventsSyncService extends Service {

	private static final String EXTRA_FIRST_SYNC = EventsSyncAdapter.EVENTS_FIRST_SYNC;
	private static final Object sLock = new Object();
	private EventsSyncAdapter mAdapter;

	public static void startService(Context context, boolean firstSync) {
		context.startService(new Intent(context, EventsSyncService.class).putExtra(EXTRA_FIRST_SYNC, firstSync));
	}

	@Override
	public void onCreate() {
		super.onCreate();
		mAdapter = new EventsSyncAdapter(getApplicationContext(), true, false);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return mAdapter.getSyncAdapterBinder();
	}

	/** One sync at a time; a start while one runs waits for it. */
	@Override
	public int onStartCommand(Intent intent, int flags, final int startId) {
		// A missing intent counts as not a first sync.
		final boolean firstSync = intent != null && intent.getBooleanExtra(EXTRA_FIRST_SYNC, false);
		final Account account = Authenticator.getAccount(this);
		new Thread("EventsSync") {
			@Override
			public void run() {
				// The first-sync flag is set and used under the same lock, so a concurrent start
				// cannot swap it mid-run.
				synchronized (sLock) {
					mAdapter.setAsFirstSync(firstSync);
					mAdapter.onPerformSync(account, new Bundle(), EventsContract.AUTHORITY, null, new SyncResult());
				}
				// stopSelf with this start id stops the service only if no later start came in
				// meanwhile.
				stopSelf(startId);
			}
		}.start();
		return START_NOT_STICKY;
	}
}
