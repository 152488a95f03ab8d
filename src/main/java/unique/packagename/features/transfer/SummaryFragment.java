/*
 * Last screen of the top-up flow. It fills the shared confirm-details layout with the number and
 * the selected product's two amounts under a done title. It hides the confirm and back buttons so
 * nothing can be sent again. It reads only state that MobileTopUpActivity already holds.
 */
package unique.packagename.features.transfer;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import unique.packagename.R;
import unique.packagename.http.IHttpAction;

/**
 * The top-up is done: what went to which number, and what it cost.
 */
public class SummaryFragment extends TransferFragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = setLayout(inflater, container);
		MobileTopUpActivity activity = (MobileTopUpActivity) getActivity();
		// A product must have been selected earlier in the flow; the lines below read it without a
		// null check.
		TransferProduct product = activity.getSelectedProduct();
		((TextView) rootView.findViewById(R.id.summary_title)).setText(R.string.summary_done);
		((TextView) rootView.findViewById(R.id.summary_number)).setText(activity.getNumber());
		((TextView) rootView.findViewById(R.id.summary_src_amount)).setText(product.getSrcAmountFormatted());
		((TextView) rootView.findViewById(R.id.summary_dest_amount)).setText(product.getDestAmountFormatted());
		rootView.findViewById(R.id.confirm).setVisibility(View.GONE);
		rootView.findViewById(R.id.back).setVisibility(View.GONE);
		return rootView;
	}

	@Override
	protected int getLayoutID() {
		return R.layout.confirm_details_summary;
	}

	@Override
	public IHttpAction getAction() {
		return null;
	}

	@Override
	public String getName(Context context) {
		return null;
	}
}
