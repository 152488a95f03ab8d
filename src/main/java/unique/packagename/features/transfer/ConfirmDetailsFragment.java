/*
 * Shows the chosen number and the selected product's source and destination amounts, then lets the
 * user confirm or go back to amount selection. Confirming fills the shared transfer action from
 * state held by MobileTopUpActivity and asks the activity to run it. The activity sends whatever
 * the current fragment's getAction returns, so this fragment must be the one on screen when
 * executeAction is called.
 */
package unique.packagename.features.transfer;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.json.JSONObject;

import unique.packagename.R;
import unique.packagename.http.HttpTransferDo;
import unique.packagename.http.IHttpAction;

/**
 * Here the user is double check his choice
 */
public class ConfirmDetailsFragment extends TransferFragment {

	/**
	 * Static, so every instance of this fragment fills and returns the same action object; the
	 * request body is set on each confirm click just before the request runs.
	 */
	protected final static HttpTransferDo ACTION = new HttpTransferDo();

	private TextView mNumber, mSrcAmount, mDestAmount;

	private View mConfirm, mBack;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		final View rootView = setLayout(inflater, container);
		final MobileTopUpActivity activity = (MobileTopUpActivity)getActivity();

		final String number = activity.getNumber();
		TransferProduct product = activity.getSelectedProduct();

		mNumber = (TextView)rootView.findViewById(R.id.summary_number);
		mNumber.setText(number);

		mSrcAmount = (TextView)rootView.findViewById(R.id.summary_src_amount);
		mSrcAmount.setText(product.getSrcAmountFormatted());

		mDestAmount = (TextView)rootView.findViewById(R.id.summary_dest_amount);
		mDestAmount.setText(product.getDestAmountFormatted());

		mConfirm = rootView.findViewById(R.id.confirm);
		mConfirm.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// The stored response is the inner "result" object of the number lookup, so it is
				// only present after SelectNumberFragment's request succeeded.
				final JSONObject json = activity.getResponse();
				final TransferProduct product = activity.getSelectedProduct();

				// The order of the four values (number, country name, operator id, product id) is
				// the order the action receives them in its request body.
				String[] requestBody = {activity.getNumber(), json.optString("countryName"), json.optString("operatorId"), product.id};

				ACTION.setRequestBody(requestBody);
				activity.executeAction();

			}
		});

		mBack = rootView.findViewById(R.id.back);
		mBack.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				activity.showFragment(new SelectAmountFragment());
			}
		});

		return rootView;
	}

	@Override
	public IHttpAction getAction() {
		return ACTION;
	}

	@Override
	protected int getLayoutID() {
		return R.layout.confirm_details_summary;
	}

	@Override
	public String getName(Context context) {
		return null;
	}

}
