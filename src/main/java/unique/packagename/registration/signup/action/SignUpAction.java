/*
 * Base of the sign-up handlers. post queues a form POST to a web-server path on one worker thread,
 * so requests go out one at a time in call order. On that thread each response is sorted into
 * connection error, server error, unknown error or a JSON answer. Each outcome is posted to the
 * main looper, where the subclass's abstract hooks or the caller's Answer run. shutdown drops what
 * is queued, and a later post starts a new worker.
 */
package unique.packagename.registration.signup.action;

import android.os.Handler;
import android.os.Looper;

import com.jalvatra.util.Log;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import unique.packagename.VippieApplication;
import unique.packagename.http.FastPostHttp;

/**
 * Posts the sign-up forms to the web server one after another on a worker thread. The server
 * answers with a JSON object whose "status" names the outcome; the answer, or the failure, is
 * handed over on the UI thread.
 */
abstract class SignUpAction {

	interface Answer {
		void onAnswer(JSONObject answer);
	}

	/**
	 * Bound to the main looper, so every outcome reaches listeners on the UI thread, whichever
	 * thread called post.
	 */
	private final Handler mUiHandler = new Handler(Looper.getMainLooper());
	private ExecutorService mExecutor;

	/** form: field names and values in turn. */
	protected synchronized void post(final String path, final Answer answer, final String... form) {
		// Created lazily, and again after shutdown; synchronized keeps post and shutdown from
		// racing on the field.
		if (mExecutor == null) {
			mExecutor = Executors.newSingleThreadExecutor();
		}
		mExecutor.execute(new Runnable() {
			@Override
			public void run() {
				List<NameValuePair> pairs = new ArrayList<NameValuePair>();
				// Values are taken two by two, and a trailing name without a value is dropped.
				// ("l","x","p",null) sends l=x and p="".
				for (int i = 0; i + 1 < form.length; i += 2) {
					pairs.add(new BasicNameValuePair(form[i], form[i + 1] == null ? "" : form[i + 1]));
				}
				FastPostHttp.FullResponse response;
				try {
					// The path is resolved against the server chosen by the app's servers
					// provider.
					response = new FastPostHttp().requestFullResponse(pairs, null,
							VippieApplication.getWAServersProvider().createUri(path), null);
				} catch (IOException e) {
					Log.w("SignUpAction " + path + " failed", e);
					onUi(new Runnable() {
						public void run() {
							onConnectionError();
						}
					});
					return;
				}
				// Any 5xx status counts as a server error, before the body is read.
				if (response.httpResponse >= 500) {
					onUi(new Runnable() {
						public void run() {
							onServerError();
						}
					});
					return;
				}
				JSONObject json = null;
				try {
					// Only a 200 body is parsed. Other codes such as 404, or a body that is not a
					// JSON object, leave json null and end in onUnknownError.
					json = response.httpResponse == 200 ? new JSONObject(response.body) : null;
				} catch (JSONException e) {
					Log.w("SignUpAction " + path + " answered " + response.body);
				}
				final JSONObject result = json;
				onUi(new Runnable() {
					public void run() {
						if (result == null) {
							onUnknownError();
						} else {
							answer.onAnswer(result);
						}
					}
				});
			}
		});
	}

	protected void onUi(Runnable runnable) {
		mUiHandler.post(runnable);
	}

	/** Drops the requests not yet sent. */
	protected synchronized void shutdown() {
		if (mExecutor != null) {
			// shutdownNow interrupts the worker and discards queued requests. Outcomes already
			// posted to the UI handler still arrive.
			mExecutor.shutdownNow();
			mExecutor = null;
		}
	}

	protected abstract void onConnectionError();

	protected abstract void onServerError();

	protected abstract void onUnknownError();
}
