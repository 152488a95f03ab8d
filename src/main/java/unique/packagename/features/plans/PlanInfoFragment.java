/*
 * Shows one plan, taken as a Parcelable from the hosting activity's intent, and lets the user buy,
 * extend or cancel it. The view binds the top section in onCreateView and creates the response
 * listeners. onViewCreated then chooses the active or inactive layout and fetches tariff names
 * with GetSinglePlanAsyncTask when the plan carries none. Each buy or cancel request waits for the
 * user to confirm in a dialog. Its response goes to buyPlanListener, which refreshes the layout
 * and the balance, and starts a new single-plan fetch to update tariff names and time left.
 */
package unique.packagename.features.plans;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.jalvatra.util.Log;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unique.packagename.R;
import unique.packagename.VippieApplication;
import unique.packagename.VippieListFragment;
import unique.packagename.features.balance.IBalanceHandler;
import unique.packagename.features.balance.Money;
import unique.packagename.features.plans.methods.BuyPlanAsyncTask;
import unique.packagename.features.plans.methods.CancelPlanAsyncTask;
import unique.packagename.features.plans.methods.GetSinglePlanAsyncTask;
import unique.packagename.features.plans.methods.IPlansResponse;
import unique.packagename.features.recharge.TopUpPopUp;
import unique.packagename.util.StringUtils;

/**
 * 
 * This screen is showing a single plan
 * structure :
 *  1. Top section (plan name, price , button buy)
 *  2. Middle --> here there is a list with tariff names
 *  3. Bottom : link to terms and conditions
 *  
 * Also in this class are valid  : 
 * - parseNamestariffs (tariff names)
 * - parseTime (time left)
 * 
 */
public class PlanInfoFragment extends VippieListFragment {

	/**
	 * Intent extra key under which PlansFragment passes the selected Plan to this screen.
	 */
	public static final String INTENT_EXTRA_PLAN = "key_plan";

	// last tariff row (Terms section)
	private RelativeLayout mTermsSection;

	// variables for top section
	private TextView buyClickReceiver;
	private TextView priceValue;
	private TextView description;
	private LinearLayout layoutValueDescription;
	private TextView timeLeft;
	private Plan mPlan;

	// Listeners
	private IPlansResponse singlePlanInfoListener;
	/**
	 * Shared by buy, extend and cancel requests, since all of them answer with the plan's id,
	 * availability and expiry.
	 */
	private IPlansResponse buyPlanListener;

	private Context mContext;

	private String descriptionString;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View rootView = inflater.inflate(R.layout.plan_info_activity, container, false);

		// Top section
		buyClickReceiver = (TextView) rootView.findViewById(R.id.plan_info_row_buy_click_receiver);
		priceValue = (TextView) rootView.findViewById(R.id.plan_info_row_value);
		description = (TextView) rootView.findViewById(R.id.plan_info_destrtipction);
		layoutValueDescription = (LinearLayout) rootView.findViewById(R.id.plan_info_row_layout_value_destrtiption);
		timeLeft = (TextView) rootView.findViewById(R.id.plan_info_time_left);

		// Bottom section (Go to terms and conditions)
		mTermsSection = (RelativeLayout) rootView.findViewById(R.id.plan_terms_row);

		mContext = getActivity();

		// Must run before onViewCreated, which hands singlePlanInfoListener to the first fetch. It
		// also gives the buy button its default action.
		setListeners();

		return rootView;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		// Assumes the activity was started with a Plan under INTENT_EXTRA_PLAN, because no extras
		// or no plan leads to a null dereference here.
		mPlan = (Plan) getActivity().getIntent().getExtras().getParcelable(INTENT_EXTRA_PLAN);
		setActionBarTitle(mPlan.getName());

		if (mPlan.isActive()) {
			changeToActive();
		} else {
			changeToInactive();
		}

		// Tariff names arrive with the single-plan response, so they are requested only when the
		// passed Plan lacks them.
		if (mPlan.getNamesTariff() == null) {
			GetSinglePlanAsyncTask singlePlanTask = new GetSinglePlanAsyncTask(singlePlanInfoListener, mPlan.getId());
			singlePlanTask.execute();
		} else {
			setNameTariffs(mPlan.getNamesTariff());
		}

		super.onViewCreated(view, savedInstanceState);
	}

	private void changeToActive() {
		// There are three cases. A periodic plan that is still available shows "extend", a
		// one-time plan shows "buy", and a periodic plan that is not available falls to the cancel
		// branch.
		if (!mPlan.isPeriodic() || mPlan.isAvailable()) {

			// One time payment or extend periodic payment
			if (mPlan.isAvailable() && mPlan.isPeriodic()) {
				buyClickReceiver.setText(R.string.plan_info_extend);
			} else {
				// One time payment
				buyClickReceiver.setText(R.string.plan_info_buy);
			}

			buyClickReceiver.setBackgroundResource(R.color.vippie_green);

			// Re-registering restores the buy action in case this view previously held the cancel
			// listener.
			setBuyClickReceiver();
			priceValue.setText(Money.getFormatedValueCurrency((mPlan.getStartupCost())));
		} else {
			// periodic plan that is not available: offer cancelling it
			buyClickReceiver.setText(R.string.plan_info_cancel);
			buyClickReceiver.setBackgroundResource(R.color.red);
			buyClickReceiver.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// CancelPlanAsyncTask is passed where a BuyPlanAsyncTask is expected, and it
					// reports through the same buyPlanListener.
					CancelPlanAsyncTask cancelPlanTask = new CancelPlanAsyncTask(buyPlanListener, mPlan.getId(),
							mContext);

					showConfirmDialog(cancelPlanTask);
				}
			});
		}
		// Active plans show time left instead of the price and description block.
		layoutValueDescription.setVisibility(View.GONE);
		description.setVisibility(View.GONE);
		timeLeft.setVisibility(View.VISIBLE);

		setTimeLeftAndExpiredDate();

	}

	private void setTimeLeftAndExpiredDate() {
		// The time is known only after a single-plan response or from the passed Plan, so the
		// label stays blank until then.
		if (mPlan.getTimeFormattedLeft() == null) {
			timeLeft.setText("");
		} else {
			String str = mContext.getString(R.string.plan_time_left);
			// The plan_time_left resource takes two arguments: the formatted time, then the expiry
			// date.
			str = String.format(str, mPlan.getTimeFormattedLeft(), mPlan.getExpiredDate());
			timeLeft.setText(str);
		}
	}

	private void changeToInactive() {
		// The button text and click action are not set here, so they come from the layout and from
		// setBuyClickReceiver in setListeners.
		buyClickReceiver.setVisibility(View.VISIBLE);
		layoutValueDescription.setVisibility(View.VISIBLE);
		description.setVisibility(View.VISIBLE);
		description.setText(mPlan.getDescription());
		timeLeft.setVisibility(View.GONE);

		priceValue.setText(Money.getFormatedValueCurrency(mPlan.getStartupCost()));
	}

	private void setNameTariffs(ArrayList<String> nameTariffs) {
		setListAdapter(new PlanInfoAdapter(mContext, nameTariffs));
	}

	private void setListeners() {
		setBuyClickReceiver();

		singlePlanInfoListener = new IPlansResponse() {

			@Override
			public void onResponseReceived(final String response) {
				Log.d("xxxA Single =" + response);
				try {
					JSONObject jObj = new JSONObject(response);
					// The same "tp" array supplies both the tariff names and, from its first
					// element, the time fields read by parseTime.
					JSONArray array = jObj.getJSONArray("tp");
					ArrayList<String> nameTariffs = parseNamestariffs(array);
					setNameTariffs(nameTariffs);
					mPlan.setTimeFormattedLeft(parseTime(mContext, array));
					setTimeLeftAndExpiredDate();
				} catch (JSONException e) {
					Log.e(e);
				}
			}

			@Override
			public void onResponseError(String callStatus) {
			}
		};

		buyPlanListener = new IPlansResponse() {

			@Override
			public void onResponseReceived(final String response) {
				try {
					Log.d("PlanInfoActivity response: " + response);
					JSONObject jObj = new JSONObject(response);
					int pId = jObj.getInt("id");
					// Responses for any other plan id are ignored.
					if (mPlan.getId() == pId) {
						displayInfoAlertWithMessage("Transaction has been accomplished");
						mPlan.setAvailable(jObj.optBoolean("av"));
						// Rebuilds the button for the new availability before the expiry is
						// updated. The label is refreshed again with the new date when the
						// single-plan request below returns.
						changeToActive();
						VippieApplication.getFeaturesManager().getBalanceHandler()
								.check(getActivity(), IBalanceHandler.OnAction.REFRESH, "");
						mPlan.setExpiredDate(jObj.getString("ex"));

						// get name tariffs when new expired date
						GetSinglePlanAsyncTask singlePlanTask = new GetSinglePlanAsyncTask(singlePlanInfoListener,
								mPlan.getId());
						singlePlanTask.execute();

					}
				} catch (JSONException e) {
					Log.e(e);
				}
			}

			@Override
			public void onResponseError(String callStatus) {
				// callStatus must be a numeric string. Codes 442 and 999 give feedback, while 447
				// and any other code are silently ignored.
				switch (Integer.parseInt(callStatus)) {
				case 442:
					displayInfoAlertWithMessage(getString(R.string.plan_info_not_enough_money));
					break;
				case 447:
					break;
				case 999:
					displayToastWithMessage(getString(R.string.plan_info_cannot_connect_with_server));
					break;
				}

			}
		};

		mTermsSection.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				openTermsWebView();
			}
		});

	}

	/**
	 * Every click creates a new task instance, since the dialog executes the task it receives.
	 */
	private void setBuyClickReceiver() {
		buyClickReceiver.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				BuyPlanAsyncTask buyPlanTask = new BuyPlanAsyncTask(buyPlanListener, mPlan.getId(), mContext);
				showConfirmDialog(buyPlanTask);
			}
		});
	}

	private void openTermsWebView() {
		String url = getString(R.string.plan_info_terms_uri);
		// The terms page is opened in TopUpPopUp, which receives the URL under the "extra_url"
		// extra.
		Intent i = new Intent(mContext, TopUpPopUp.class);
		i.putExtra("extra_url", url);
		startActivity(i);
	}

	private void displayToastWithMessage(String message) {
		Toast.makeText(mContext, message, Toast.LENGTH_LONG).show();
	}

	private void displayInfoAlertWithMessage(String string) {
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		builder.setMessage(string);
		builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// do nothing
			}
		});

		AlertDialog alert = builder.create();
		alert.show();
	}

	/**
	 * The request is sent only when the user presses Confirm, and Cancel just closes the dialog
	 * with nothing sent.
	 */
	private void showConfirmDialog(final BuyPlanAsyncTask buyPlanTask) {
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		builder.setMessage("Please confirm");
		builder.setPositiveButton("Confirm", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				buyPlanTask.execute();
			}
		});

		builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				// do nothing
			}
		});

		builder.show();
	}

	@Override
	public String getName(Context context) {
		return null; // custom title at runtime
	}

	// OUTPUT ---> something like "5 min", "< 1 min" or "30 sec"
	public static String parseTime(Context context, JSONArray timeArray) throws JSONException {
		// Returned unchanged when the array is empty.
		String timeLeft = "";

		if (timeArray.length() > 0) {
			JSONObject jObj = (JSONObject) timeArray.get(0);
			int amount = jObj.getInt("as");
			String unitType = jObj.getString("ut");
			String formatType = jObj.getString("ft");
			boolean isLessThanMin = false;

			// Marks a nonzero seconds amount below one minute, e.g. 45 with unit "ss", so it can
			// be shown as "< 1 min" instead of "0".
			if (unitType.equals("ss") && amount < 60 && amount != 0) {
				isLessThanMin = true;
			}

			// Different units are converted: a "ss" format multiplies by 60, and any other format
			// divides by 60 with integer truncation, so 45 seconds becomes 0. Equal units are left
			// alone unless both are empty, which is treated as seconds-to-minutes.
			if (!formatType.equals(unitType)) {
				if (formatType.equals("ss")) {
					amount = amount * 60;
				} else {
					amount = amount / 60;
				}
			} else {
				if (StringUtils.isNullOrEmpty(formatType)) {
					amount = amount / 60;
				}
			}

			// Examples: as=5 with a unit other than "ss" and format "ss" gives 300 plus the
			// plan_sec label, and as=30 with both "ss" gives 30 with that label.
			if (formatType.equals("ss")) {
				timeLeft = amount + " " + context.getString(R.string.plan_sec);
			} else {
				if (isLessThanMin) {
					// Adds one to the truncated value, so 45 seconds shown in minutes gives "< 1"
					// with the plan_min label.
					timeLeft = "< " + (amount + 1) + " " + context.getString(R.string.plan_min);
				} else {
					timeLeft = amount + " " + context.getString(R.string.plan_min);
				}
			}
		}

		return timeLeft;
	}

	public static ArrayList<String> parseNamestariffs(JSONArray nameTariffsArray) throws JSONException {

		ArrayList<String> nameTariffs = new ArrayList<String>();
		// Each element must have an "n" string, or a JSONException discards the whole list. An
		// empty array gives an empty list.
		for (int i = 0; i < nameTariffsArray.length(); i++) {
			JSONObject object = nameTariffsArray.getJSONObject(i);
			String name = object.getString("n");
			nameTariffs.add(name);
		}
		return nameTariffs;
	}
}
