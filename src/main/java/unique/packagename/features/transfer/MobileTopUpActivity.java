/*
 * Hosts the mobile top-up flow as a sequence of fragments in one container and keeps the state
 * they share: the number, operator id, product list, lookup response and selected product. A
 * fragment fills its own HTTP action and then calls executeAction, which shows a progress dialog
 * and runs that action on an HttpRequestAsyncTask. When the status is OK, the next step depends on
 * the type of the current fragment. After number selection, the lookup is parsed and amount
 * selection is shown. After confirmation, the summary is shown if the result is true. Fragments
 * must be switched through showFragment so that mCurrentFragment matches the screen.
 */
package unique.packagename.features.transfer;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.widget.Toast;

import com.jalvatra.util.Log;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unique.packagename.R;
import unique.packagename.VippieActionBarActivity;
import unique.packagename.http.HttpActionResponse;
import unique.packagename.http.HttpRequestAsyncTask;
import unique.packagename.http.IHttpAction;

public class MobileTopUpActivity extends VippieActionBarActivity {

	private TransferFragment mCurrentFragment;

	private final static int mContainerId = R.id.transfer_fragment_placeholder;

	private FragmentManager mFragmentManager;

	private ProgressDialog mProgress;

	private String mNumber = "";

	private ArrayList<TransferProduct> mProducts;

	private JSONObject mResponse = null;

	private String mOperatorId = "";

	private TransferProduct mSelectedProduct = null;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.transfer);

		mFragmentManager = getSupportFragmentManager();
		showFragment(new SelectNumberFragment());

	}

	@Override
	public void onPause() {
		// The dialog is dismissed only when the activity is really finishing, so it does not
		// outlive the activity window.
		if (isFinishing() && mProgress != null) {
			mProgress.dismiss();
		}
		super.onPause();
	}

	/** {@inheritDoc} */
	@Override
	public String getName() {
		return getString(R.string.account_mobile_top_up);
	}

	public void showFragment(TransferFragment fragment) {
		mCurrentFragment = fragment;
		// The transaction is not added to the back stack, so moving backwards within the flow
		// relies on the fragments' own buttons.
		mFragmentManager.beginTransaction().replace(mContainerId, fragment).commit();
	}

	protected void executeAction() {

		mProgress = new ProgressDialog(this);
		mProgress.show();
		// The fragment has already set the request body on this action before calling
		// executeAction, so the action is read here only to execute it.
		IHttpAction action = mCurrentFragment.getAction();

		new HttpRequestAsyncTask(this) {

			@Override
			public void onResponseResult(HttpActionResponse response) {
				mProgress.dismiss();
				Log.d("RESPONSE " + response.getStatus());
				if (HttpActionResponse.Status.OK.equals(response.getStatus())) {
					try {

						// Only the first result string is parsed; both steps expect a JSON object
						// there.
						JSONObject json = new JSONObject(response.getResults()[0]);

						if (mCurrentFragment instanceof SelectNumberFragment) {
							// The lookup fields sit under "result". Each entry of "amounts" is
							// read as a string and parsed again into its own object for a
							// TransferProduct. A missing key throws JSONException, which is only
							// logged; the fields already assigned keep their new values and no
							// fragment change happens.
							json = json.getJSONObject("result");
							mNumber = json.getString("phoneNumber");
							mOperatorId = json.getString("operatorId");
							mProducts = new ArrayList<TransferProduct>();
							JSONArray array = json.getJSONArray("amounts");
							for (int i = 0; i < array.length(); i++) {
								JSONObject product = new JSONObject(array.getString(i));
								mProducts.add(new TransferProduct(product));
							}
							// The inner result object is kept so that ConfirmDetailsFragment can
							// later read countryName and operatorId from it.
							mResponse = json;
							showFragment(new SelectAmountFragment());
						} else if (mCurrentFragment instanceof ConfirmDetailsFragment) {
							// optBoolean gives false when "result" is missing or not a boolean, so
							// such a reply counts as a failed top-up.
							if (json.optBoolean("result"))
								showFragment(new SummaryFragment());
							else
								Toast.makeText(MobileTopUpActivity.this, getString(R.string.summary_failed), Toast.LENGTH_LONG).show();
						}

					} catch (JSONException e) {
						Log.e(e);
					}
				} else {
					// Any status other than OK shows the generic failure message, whichever step
					// was running.
					Toast.makeText(MobileTopUpActivity.this, getString(R.string.transfer_failed), Toast.LENGTH_LONG).show();
				}
			}

		}.execute(action);

	}

	public ArrayList<TransferProduct> getProducts() {
		return mProducts;
	}

	protected String getNumber() {
		return mNumber;
	}

	protected TransferProduct getSelectedProduct() {
		return mSelectedProduct;
	}

	protected void setSelectedProduct(TransferProduct product) {
		mSelectedProduct = product;
	}

	public JSONObject getResponse() {
		return mResponse;
	}

}
