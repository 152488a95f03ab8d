/*
 * Registers a receiver for the MWI broadcast on the application context between open and close.
 * open does nothing when already open or given null, and close does nothing when not open.
 */
package unique.packagename.sip;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.jalvatra.util.Log;

import unique.packagename.events.sync.EventsSyncService;
import unique.packagename.service.SipService;

/**
 * Listens for message-waiting notices while registered; a notice of waiting messages syncs the
 * events, which brings the new voicemails.
 */
public class SipMwiManager {

	private Context mContext;

	private final BroadcastReceiver mMwiReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String body = intent.getStringExtra("EXTRA_MESSAGE_BODY");
			Log.d("SipMwiManager MWI: " + body);
			// Matched case-insensitively on the body, so "Messages-Waiting: yes" starts a sync,
			// while "no" or a missing body does nothing.
			if (body != null && body.toLowerCase().contains("messages-waiting: yes"))
				context.startService(new Intent(context, EventsSyncService.class));
		}
	};

	public synchronized void open(SipService service) {
		if (mContext == null && service != null) {
			// The application context outlives the service, and unregistering must use the same
			// context that registered.
			mContext = service.getApplicationContext();
			mContext.registerReceiver(mMwiReceiver, new IntentFilter("com.rinboo.sip.MWI"));
		}
	}

	public synchronized void close(SipService service) {
		if (mContext != null) {
			mContext.unregisterReceiver(mMwiReceiver);
			// Cleared so that a later open registers again.
			mContext = null;
		}
	}
}
