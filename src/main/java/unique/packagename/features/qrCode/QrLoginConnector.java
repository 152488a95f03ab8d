/*
 * Posts the user's login and password to the QR login server, together with either the scanned
 * code ("c") or the log-out method ("m"). sendQRCode and logOut share the private post. post runs
 * the request on a new thread, then returns to the main thread to show a toast with the success or
 * failure message it was given.
 */
package unique.packagename.features.qrCode;

import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.jalvatra.settings.Settings;
import com.jalvatra.util.Log;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

import java.util.ArrayList;
import java.util.List;

import unique.packagename.R;
import unique.packagename.VippieApplication;
import unique.packagename.http.FastPostHttp;

/**
 * Logs the web portal session shown as a QR code in as the app's user, or logs the user's web
 * portal session out: posts the user's login and password (with the scanned code, or the log-out
 * method) to the QR login server ("qr_login_server_url" setting), on a worker thread, and tells the
 * user how it went.
 */
public class QrLoginConnector {

	public void sendQRCode(final String qrCode) {
		post("c", qrCode, R.string.web_qr_logged_in, R.string.web_qr_login_failed);
	}

	public void logOut() {
		post("m", "logout", R.string.web_qr_logged_out, R.string.web_qr_logout_failed);
	}

	/**
	 * name and value become the third form field; done and failed are the string resources shown
	 * afterwards.
	 */
	private void post(final String name, final String value, final int done, final int failed) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				Settings settings = VippieApplication.getSettings();
				List<NameValuePair> form = new ArrayList<NameValuePair>();
				form.add(new BasicNameValuePair("l", settings.getUserName()));
				form.add(new BasicNameValuePair("p", settings.getPassword()));
				form.add(new BasicNameValuePair(name, value));
				boolean ok = false;
				try {
					// The URL comes from the "qr_login_server_url" setting on every call. Any
					// exception, whether from reading it or from posting, is logged and leaves ok
					// false, so the failure toast is shown.
					String url = VippieApplication.getSettings().getEditor().get("qr_login_server_url").getValue();
					FastPostHttp.FullResponse response = new FastPostHttp().requestFullResponse(form, null, url, null);
					// Success needs both HTTP 200 and a body of "OK" once trimmed; " OK\n" counts,
					// but "ok" and an empty body do not.
					ok = response.httpResponse == 200 && "OK".equals(response.body.trim());
				} catch (Exception e) {
					Log.w("QrLoginConnector: posting " + name + " failed", e);
				}
				final int message = ok ? done : failed;
				// Toasts must be shown from the main looper, so the message is posted there from
				// the worker thread.
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					@Override
					public void run() {
						Toast.makeText(VippieApplication.getContext(), message, Toast.LENGTH_LONG).show();
					}
				});
			}
		}).start();
	}
}
