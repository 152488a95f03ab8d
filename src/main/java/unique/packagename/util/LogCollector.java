/*
 * On a worker thread, dumps logcat into a string and starts a chooser that sends it as plain-text
 * mail to the support address, with the app version in the subject.
 */
package unique.packagename.util;

import android.content.Context;
import android.content.Intent;

import com.jalvatra.util.Log;

import java.io.BufferedReader;
import java.io.InputStreamReader;

import unique.packagename.R;
import unique.packagename.VippieApplication;

/**
 * Collects the app's system log and hands it to a mail app addressed to support.
 */
public class LogCollector {

	public static void handleSystemLog(final Context context) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				Intent intent = new Intent(Intent.ACTION_SEND).setType("text/plain")
						.putExtra(Intent.EXTRA_EMAIL, new String[] { context.getString(R.string.support_email) })
						.putExtra(Intent.EXTRA_SUBJECT, "Logs " + VippieApplication.getAppVersion())
						.putExtra(Intent.EXTRA_TEXT, readLog());
				// NEW_TASK is needed because the given context need not be an activity and the
				// start comes from this worker thread.
				context.startActivity(Intent.createChooser(intent, null).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
			}
		}, "LogCollector").start();
	}

	private static String readLog() {
		StringBuilder log = new StringBuilder();
		try {
			// The -d option dumps the buffer and exits, so the read loop ends, and -v time puts a
			// timestamp on each line.
			Process process = Runtime.getRuntime().exec(new String[] { "logcat", "-d", "-v", "time" });
			BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
			for (String line; (line = reader.readLine()) != null;) {
				log.append(line).append('\n');
			}
			reader.close();
		} catch (Exception e) {
			Log.e("LogCollector: cannot read the log", e);
		}
		return log.toString();
	}
}
