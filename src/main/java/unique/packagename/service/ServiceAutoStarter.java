/*
 * Reacts to any received broadcast by scheduling a delayed START_ACTION broadcast through
 * AlarmManager, while the static start method chooses between registering the application and only
 * starting the notification service.
 */
package unique.packagename.service;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.jalvatra.util.Log;

import unique.packagename.VippieApplication;
import unique.packagename.notification.NotificationService;

public class ServiceAutoStarter extends BroadcastReceiver {

	private static final String START_ACTION = "com.rinboo.sip.startDialer";

	public void onReceive(Context context, Intent intent) {
		handleReceived(context);
	}
	
	protected void handleReceived(Context context) {
	    Intent intent = new Intent(START_ACTION);
	    // The intent and request code are the same on every call, so the alarm set below replaces
	    // any earlier one still pending rather than adding another.
	    PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent, 0);
		AlarmManager alarmMgr = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
		// RTC_WAKEUP fires at wall-clock time now plus 3000 ms and wakes the device if it is
		// asleep.
		alarmMgr.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 3000, pendingIntent);
	}
	
	public static void start(Context context){
        Log.i("ServiceAutoStarter.onReceive()");

        // All three checks must pass; if any fails, only the notification service is started.
        if (VippieApplication.getSettings().autoStartSipManager()
                && VippieApplication.isRegisterPossible() && VippieApplication.isAutoRegisterPossible()) {
            Log.i("Register triggered after phone boot");
            VippieApplication.setApplicationRunning(true);
            VippieApplication.register();
        }
        else {
            NotificationService.startService(context);
        	Log.i("ServiceAutoStarter - Service service start skipped");
        }
	}

}
