/*
 * Posts a form to the plans endpoint off the UI thread and sorts the result into success or error
 * for the listener. getNameValuePair builds the form, doInBackground sends it and records any
 * error code in mError, and onPostExecute, back on the UI thread, routes to onResponseError when
 * mError is set and to onResponseReceived otherwise.
 */
package unique.packagename.features.plans.methods;

import android.os.AsyncTask;

import com.jalvatra.settings.Settings;
import com.jalvatra.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

import unique.packagename.VippieApplication;
import unique.packagename.http.FastPostHttp;

/**
 * A call to the web server's plans service (/plans.ashx) in the background: a form of the user's
 * login (l) and password (p), the method (m), the plan ({"id":N} as pm) when the call is about
 * one, and what subclasses add. A refused call answers {"err":code}.
 */
public abstract class PlansAsyncTask extends AsyncTask<Void, Void, String> {

	private static final String PLANS_LINK = "/plans.ashx";
	private static final String NO_ANSWER = "999";

	private final IPlansResponse mListener;
	/**
	 * JSON such as {"id":7} for plan id 7; null for calls about no single plan, which then send no
	 * pm field.
	 */
	private String mPlan;
	/**
	 * Written in the background and read in onPostExecute; AsyncTask orders these two steps, so no
	 * locking is used.
	 */
	private String mError;

	public PlansAsyncTask(IPlansResponse listener) {
		mListener = listener;
	}

	protected PlansAsyncTask(IPlansResponse listener, int planId) {
		this(listener);
		mPlan = "{\"id\":" + planId + "}";
	}

	public abstract String getMethodName();

	public List<NameValuePair> getNameValuePair() {
		Settings settings = VippieApplication.getSettings();
		List<NameValuePair> form = new ArrayList<NameValuePair>();
		form.add(new BasicNameValuePair("l", settings.getUserName()));
		form.add(new BasicNameValuePair("p", settings.getPassword()));
		form.add(new BasicNameValuePair("m", getMethodName()));
		if (mPlan != null) {
			form.add(new BasicNameValuePair("pm", mPlan));
		}
		return form;
	}

	@Override
	protected String doInBackground(Void... params) {
		try {
			FastPostHttp.FullResponse answer = new FastPostHttp().requestFullResponse(getNameValuePair(), null,
					VippieApplication.getWAServersProvider().createUri(PLANS_LINK), null);
			// Any status other than 200 becomes the error code itself; for example, a 500 status
			// gives "500".
			if (answer.httpResponse != 200) {
				mError = String.valueOf(answer.httpResponse);
			} else if (answer.body.trim().startsWith("{") && new JSONObject(answer.body).has("err")) {
				mError = new JSONObject(answer.body).getString("err");
			}
			return answer.body;
		} catch (Exception e) {
			Log.w("PlansAsyncTask " + getMethodName() + " failed", e);
			// Any exception, including bad JSON or no connection, maps to 999 with a null body.
			mError = NO_ANSWER;
			return null;
		}
	}

	@Override
	protected void onPostExecute(String answer) {
		if (mError != null) {
			mListener.onResponseError(mError);
		} else {
			mListener.onResponseReceived(answer);
		}
	}
}
