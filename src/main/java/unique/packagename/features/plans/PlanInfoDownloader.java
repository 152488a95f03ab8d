/*
 * Finds the user's active plan with the latest expiry date and reports its remaining minutes to an
 * IPlanInfoListener. getNewestPlanMinutes starts a GetPlansAsyncTask and keeps only plans flagged
 * active. It picks the latest-expiring one with isOlder, stores it in mPlan and mPlanId, then
 * chains into getPlanInfo. getPlanInfo sends a "getPlan" request through the inner
 * GetPlanAsyncTask and passes the result to the listener. Both steps run asynchronously, and the
 * listener is called only after the second response arrives.
 */
package unique.packagename.features.plans;

import android.app.Activity;
import android.content.Context;

import com.jalvatra.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unique.packagename.features.plans.methods.GetPlansAsyncTask;
import unique.packagename.features.plans.methods.IPlansResponse;
import unique.packagename.features.plans.methods.PlansAsyncTask;

/**
 * 
 * This class can be used to retrieve plan info (minutes left of the active plan
 * that expires last)
 * 
 */
public class PlanInfoDownloader {

	/**
	 * Gets a text such as "42 Mins", or an empty string when no time was parsed, plus the plan id
	 * and the Plan, which can be null.
	 */
	public interface IPlanInfoListener {

		public void onPlanInfo(String timeLeft, int planId, Plan plan);

	}

	private IPlanInfoListener mListener;
	private Activity mContext;

	/**
	 * Set only by refreshActivePlans and cleared after each notification, so only the first
	 * getPlanInfo callback after a refresh receives a non-null plan.
	 */
	private Plan mPlan = null;
	private int mPlanId;

	public PlanInfoDownloader(IPlanInfoListener iPlanInfoListener, Activity context) {
		mListener = iPlanInfoListener;
		mContext = context;
	}

	public void getNewestPlanMinutes() {
		refreshActivePlans();
	}

	private void refreshActivePlans() {
		new GetPlansAsyncTask(new IPlansResponse() {

			@Override
			public void onResponseReceived(String response) {
				ArrayList<Plan> list = new ArrayList<Plan>();
				try {
					JSONArray array = new JSONArray(response);
					for (int i = 0; i < array.length(); i++) {
						Plan plan = new Plan();
						JSONObject object = array.getJSONObject(i);
						// optBoolean returns false when "a" is missing, so such entries are
						// skipped as inactive.
						boolean isActive = object.optBoolean("a");
						if (isActive) {
							plan.setName(object.getString("n"));
							plan.setDescription(object.getString("ds"));
							plan.setId(object.getInt("id"));
							plan.setPeriodNumber(object.getInt("pn"));
							plan.setPeriodCost(object.getDouble("pc"));
							plan.setStartupCost(object.getDouble("sc"));
							plan.setActive(object.getBoolean("a"));
							plan.setAvailable(object.getBoolean("av"));
							plan.setExpiredDate(object.getString("ex"));
							list.add(plan);
						}
					}

				} catch (JSONException e) {
					// A malformed entry stops the loop, but plans already added stay in the list
					// and still take part in the selection below.
					Log.w("Error while parsing response Plan JSON", e);
				}

				Log.d("DialerActivity Active plans count: " + list.size());

				Plan plan = null;
				for (Plan planAux : list) {
					// The first plan seeds the choice, and a later plan replaces it when the
					// current choice expires earlier. Equal dates keep the earlier list entry.
					if (plan == null || isOlder(plan.getExpiredDate(), planAux.getExpiredDate())) {
						plan = planAux;
					}
				}
				// With no active plans no second request is made and the listener is never called.
				if (plan != null) {
					mPlan = plan;
					mPlanId = plan.getId();
					getPlanInfo(plan.getId());
				}
			}

			@Override
			public void onResponseError(String callStatus) {
			}
		}, mContext, false).execute();
	}

	/**
	 * Returns true when expiredDate is strictly earlier than expiredDateAux. It splits both on "-"
	 * and compares the integer parts left to right, e.g. "3-2-9" vs "3-4-1" ties on 3 and returns
	 * true at 2 < 4. Both strings must be hyphen-separated integers, and the second needs at least
	 * as many parts as the first.
	 */
	private boolean isOlder(String expiredDate, String expiredDateAux) {
		String[] parts = expiredDate.split("-");
		String[] partsAux = expiredDateAux.split("-");

		for (int i = 0; i < parts.length; i++) {
			if (Integer.parseInt(parts[i]) < Integer.parseInt(partsAux[i])) {
				return true;
			}
			if (Integer.parseInt(parts[i]) > Integer.parseInt(partsAux[i])) {
				return false;
			}
		}
		return false;
	}

	/**
	 * Also callable directly with any id, in which case mPlan is usually null and only the id and
	 * time text reach the listener.
	 */
	public void getPlanInfo(int planId) {
		mPlanId = planId;

		new GetPlanAsyncTask(new IPlansResponse() {

			@Override
			public void onResponseReceived(String response) {
				String timeLeft = "";
				JSONArray timeArray;
				try {
					Log.d(response);
					JSONObject object = new JSONObject(response);
					timeArray = object.getJSONArray("tp");
					// Only the first element of "tp" is read, e.g. {"as":42} gives "42 Mins", and
					// an empty array leaves timeLeft as "".
					if (timeArray.length() > 0) {
						timeLeft = ((JSONObject) timeArray.get(0)).getInt("as")
								+ " Mins";
						if (mPlan != null) {
							mPlan.setTimeFormattedLeft(timeLeft);
						}
					}
				} catch (JSONException e) {
					Log.e(e);
				}

				// Runs even after a JSON error, so the listener then receives an empty time
				// string.
				mListener.onPlanInfo(timeLeft, mPlanId, mPlan);
				// Clearing here keeps a later direct getPlanInfo call from reusing a plan selected
				// by an earlier refresh.
				mPlan = null;

				Log.d("PlanInfoDownloader Time left left: " + timeLeft + "for plan id: " + mPlanId);
			}

			@Override
			public void onResponseError(String callStatus) {

			}

		}, mContext, planId).execute();

	}

	/**
	 * Plans async task helper
	 * 
	 */
	class GetPlanAsyncTask extends PlansAsyncTask {
		/**
		 * Holds the request parameter as JSON text, e.g. {"id":7}, and stays "" if building the
		 * JSON fails.
		 */
		private String mParam = "";

		public GetPlanAsyncTask(IPlansResponse listener, Context context, int planId) {
			super(listener);

			try {
				JSONObject jObj = new JSONObject();
				jObj.put("id", planId);
				mParam = jObj.toString();
			} catch (JSONException e) {
				Log.e(e);
			}
		}

		@Override
		public List<NameValuePair> getNameValuePair() {
			List<NameValuePair> nameValuePairs = super.getNameValuePair();
			// Adds the plan id parameter to whatever pairs the base task already supplies.
			nameValuePairs.add(new BasicNameValuePair("pm", mParam));
			return nameValuePairs;
		}

		@Override
		public String getMethodName() {
			return "getPlan";
		}
	}

}
