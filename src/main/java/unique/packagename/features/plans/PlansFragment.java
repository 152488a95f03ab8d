/*
 * Lists every plan returned by GetPlansAsyncTask, active or not, and opens the selected one in
 * PlanInfoFragmentActivity. The list is refetched in each onResume, so it picks up changes made on
 * the detail screen. Each response builds a new PlansAdapter and attaches this fragment as the
 * item click listener. A row click sends the adapter's Plan as a Parcelable extra under the key
 * PlanInfoFragment reads. A separate terms row opens the terms URL in TopUpPopUp.
 */
package unique.packagename.features.plans;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.RelativeLayout;

import com.jalvatra.util.Log;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unique.packagename.R;
import unique.packagename.VippieListFragment;
import unique.packagename.features.plans.methods.GetPlansAsyncTask;
import unique.packagename.features.plans.methods.IPlansResponse;
import unique.packagename.features.recharge.TopUpPopUp;

/*
 * 
 * This screen is the entrance of the plans section: it lists the plans and
 * sends the selected plan to PlanInfoFragmentActivity.
 */
public class PlansFragment extends VippieListFragment implements AdapterView.OnItemClickListener {

	private Activity mActivity;
	private PlansAdapter adapter;
	private AdapterView.OnItemClickListener onItemListener;

	// Last row from list (Terms section)
	private RelativeLayout mTermsSection;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.plansactivity, container, false);

		mTermsSection = (RelativeLayout) rootView.findViewById(R.id.plan_terms_row);

		mActivity = getActivity();
		// Kept in a field because the response callback below is an anonymous class, where this
		// would not refer to the fragment.
		onItemListener = this;

		setupTermsListener();

		return rootView;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Fetching here rather than once in onCreateView refreshes active, availability and expiry
		// data after returning from a plan's detail screen.
		getPlans();
	}

	private void setupTermsListener() {
		mTermsSection.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				openTermsWebView();
			}
		});
	}
	
	private void openTermsWebView() {
		String url = getString(R.string.plan_terms_uri);
		Intent i = new Intent(getActivity(), TopUpPopUp.class);
		i.putExtra("extra_url", url);
		startActivity(i);
	}

	private void getPlans() {
		new GetPlansAsyncTask(new IPlansResponse() {

			@Override
			public void onResponseReceived(String response) {
				try {
					ArrayList<Plan> list = new ArrayList<Plan>();
					JSONArray array = new JSONArray(response);
					for (int i = 0; i < array.length(); i++) {
						Plan plan = new Plan();
						JSONObject object = array.getJSONObject(i);
						plan.setName(object.getString("n"));
						plan.setDescription(object.getString("ds"));
						plan.setId(object.getInt("id"));
						// Missing "pr" or "dl" default to false and 0, while every other field is
						// required and throws when absent.
						plan.setPeriodic(object.optBoolean("pr"));
						plan.setPeriodNumber(object.getInt("pn"));
						plan.setPeriodCost(object.getDouble("pc"));
						plan.setStartupCost(object.getDouble("sc"));
						plan.setActive(object.getBoolean("a"));
						plan.setAvailable(object.getBoolean("av"));
						plan.setExpiredDate(object.getString("ex"));
						plan.setDaysLeft(object.optInt("dl"));
						list.add(plan);
					}
					// The adapter is replaced only after every entry parses, so a single malformed
					// plan leaves the previous list on screen.
					adapter = new PlansAdapter(list, mActivity);
					setListAdapter(adapter);
					getListView().setOnItemClickListener(onItemListener);

				} catch (JSONException e) {
					// Parse failures are only logged, and response errors are ignored, so the list
					// keeps its earlier contents.
					Log.w("Error while parsing response Plan JSON", e);
				}

			}

			@Override
			public void onResponseError(String callStatus) {

			}

		}, mActivity).execute();
	}

	/**
	 * React to list items clicks.
	 * 
	 * @param position
	 *            Position of clicked item
	 */
	@Override
	public void onItemClick(AdapterView<?> adapterView, View caller, int position, long id) {
		// Rows map directly to adapter positions, so the position indexes the plan list built in
		// getPlans.
		Plan plan = (Plan) getListAdapter().getItem(position);
		Intent i = new Intent(getActivity(), PlanInfoFragmentActivity.class);
		i.putExtra(PlanInfoFragment.INTENT_EXTRA_PLAN, plan);
		startActivity(i);

	}

	@Override
	public String getName(Context context) {
		return context.getString(R.string.plan_title);
	}
}
