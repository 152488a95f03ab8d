/*
 * Asks the web server who recommended the user, or sets the recommender. Both go through request,
 * which posts login and password, plus "pn" when a number is set, to /recommender.ashx on a new
 * thread named "Recommender". A null number means a query. Answers reach the listener set by
 * setRecomendationProvider on that thread, and every other outcome is only logged.
 */
package unique.packagename.features.recomend;

import com.jalvatra.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

import unique.packagename.VippieApplication;
import unique.packagename.http.FastPostHttp;
import unique.packagename.settings.AndroidSettings;

/**
 * Who invited the user, kept by the web server (/recommender.ashx); asked and set on a worker
 * thread.
 */
public class RecomendationProvider {

	private static final String RECOMMENDER_LINK = "/recommender.ashx";

	/**
	 * Must be set before a request, because every handled answer is delivered to it.
	 */
	private IRecomendationProvider mListener;

	public void setRecomendationProvider(IRecomendationProvider listener) {
		mListener = listener;
	}

	public void getRecomender() {
		request(null);
	}

	/** Only a number of another user is taken, and only while no recommender is stored. */
	public void setRecomenderFromPhonenumber(String phoneNumber) {
		request(phoneNumber);
	}

	private void request(final String phoneNumber) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				AndroidSettings settings = VippieApplication.getSettings();
				List<NameValuePair> params = new ArrayList<NameValuePair>();
				params.add(new BasicNameValuePair("l", settings.getUserName()));
				params.add(new BasicNameValuePair("p", settings.getPassword()));
				if (phoneNumber != null) {
					params.add(new BasicNameValuePair("pn", phoneNumber));
				}
				try {
					FastPostHttp.FullResponse response = new FastPostHttp().requestFullResponse(params, null,
							VippieApplication.getWAServersProvider().createUri(RECOMMENDER_LINK), null);
					// The answer is chosen by request kind and status. A query with 200 is parsed
					// as JSON, so {"type":"un","content":"bob"} gives
					// onWhoRecomendsResponse("un","bob"). A set with 200 passes the body to
					// onRecomenderSetResponse, and a set with 409 passes it to
					// onRecomenderAlreadySet. A 409 on a query reaches the log only.
					if (phoneNumber == null && response.httpResponse == 200) {
						JSONObject answer = new JSONObject(response.body);
						mListener.onWhoRecomendsResponse(answer.getString("type"), answer.getString("content"));
					} else if (phoneNumber != null && response.httpResponse == 200) {
						mListener.onRecomenderSetResponse(response.body);
					} else if (phoneNumber != null && response.httpResponse == 409) {
						mListener.onRecomenderAlreadySet(response.body);
					} else {
						Log.w("RecomendationProvider " + phoneNumber + " answered " + response.httpResponse);
					}
				} catch (Exception e) {
					Log.e("RecomendationProvider", e);
				}
			}
		}, "Recommender").start();
	}
}
