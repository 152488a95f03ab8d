/*
 * Runs one contacts sync adapter per process and gives its binder to the sync manager. onCreate
 * builds the adapter under a class lock, and onBind hands out that same shared instance.
 */
package unique.packagename.contacts.sync;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Serves the contacts sync adapter to the system's sync manager.
 */
public class ContactsSyncService extends Service {

	/**
	 * Static, so every instance of this service in the process shares the one adapter; it is null
	 * until the first onCreate.
	 */
	private static ContactsSyncAdapter sSyncAdapter;

	@Override
	public void onCreate() {
		// The lock and null check make sure the adapter is built only once, even if the service is
		// created again.
		synchronized (ContactsSyncService.class) {
			if (sSyncAdapter == null) {
				sSyncAdapter = new ContactsSyncAdapter(getApplicationContext(), true);
			}
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return sSyncAdapter.getSyncAdapterBinder();
	}
}
