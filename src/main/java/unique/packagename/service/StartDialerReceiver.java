/*
 * Forwards every broadcast it receives to ServiceAutoStarter.start with the receiving context,
 * whatever the intent's action or extras.
 */
package unique.packagename.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/** Receives the delayed start broadcast that ServiceAutoStarter schedules after boot. */
public class StartDialerReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		ServiceAutoStarter.start(context);
	}
}
