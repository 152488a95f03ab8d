/*
 * Second screen of the top-up flow. It lists the products the hosting MobileTopUpActivity already
 * holds, labelling each row with TransferProduct.toString. A tap stores that product in the
 * activity and moves on to ConfirmDetailsFragment. The screen sends no request of its own.
 */
package unique.packagename.features.transfer;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import unique.packagename.R;
import unique.packagename.http.IHttpAction;

/**
 * Lists the top-ups the number's operator offers; the one picked goes to the confirm step.
 */
public class SelectAmountFragment extends TransferFragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = setLayout(inflater, container);
		// The fragment works only inside MobileTopUpActivity; any other host fails this cast.
		final MobileTopUpActivity activity = (MobileTopUpActivity) getActivity();
		ListView list = (ListView) rootView.findViewById(R.id.sel_amount_list);
		list.setAdapter(new ArrayAdapter<TransferProduct>(activity, android.R.layout.simple_list_item_1,
				activity.getProducts()));
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The position indexes the same list the adapter was built from, so that list must
				// not change while this screen shows.
				activity.setSelectedProduct(activity.getProducts().get(position));
				activity.showFragment(new ConfirmDetailsFragment());
			}
		});
		return rootView;
	}

	@Override
	protected int getLayoutID() {
		return R.layout.select_amount;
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
