/*
 * First step of the top-up flow: the user types a number or picks one from contacts. Proceeding
 * normalizes the number and, if the result is not empty, makes it the only element of the lookup
 * request body and asks MobileTopUpActivity to run the current action. The activity then parses
 * the reply and moves on to amount selection. The contact button opens ContactPickerActivity, and
 * the returned URI string is written into the number field.
 */
package unique.packagename.features.transfer;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.jalvatra.sip.SipUri;

import unique.packagename.R;
import unique.packagename.contacts.model.ContactsFilter;
import unique.packagename.http.HttpTransferLookup;
import unique.packagename.http.IHttpAction;
import unique.packagename.messages.MessageCreateActivity;
import unique.packagename.sip.PhoneNumberVippie;
import unique.packagename.util.StringUtils;

/**
 * Here the user should insert the target number and check what are the available amounts offered in the country
 */
public class SelectNumberFragment extends TransferFragment {

	/**
	 * Not static, unlike the confirm step's action: each instance has its own lookup action, and
	 * the activity reaches this same instance through getAction on the current fragment.
	 */
	protected HttpTransferLookup ACTION = new HttpTransferLookup();

	protected static final int PICK_NUMBER = 2;

	private Button mSelectNumber, mProceed;

	private EditText mNumber;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		final View rootView = setLayout(inflater, container);

		mNumber = (EditText)rootView.findViewById(R.id.sel_num_number);
		mSelectNumber = (Button)rootView.findViewById(R.id.sel_num_contacts);
		mProceed = (Button)rootView.findViewById(R.id.sel_num_proceed);

		mSelectNumber.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The messaging intent is built first for its extras, then redirected with
				// setClass so that a phone pick returns a URI instead of opening a message.
				Intent intent = MessageCreateActivity.newInstance(getContext(), ContactsFilter.ALL, false)
						.setClass(getContext(), ContactPickerActivity.class);
				startActivityForResult(intent, PICK_NUMBER);
			}
		});

		mProceed.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				MobileTopUpActivity activity = (MobileTopUpActivity)getActivity();

				// Input that normalizes to null or empty sends no request and shows a toast
				// instead.
				String number = PhoneNumberVippie.normalizeNumber(mNumber.getText().toString(), "");

				if (!StringUtils.isNullOrEmpty(number)) {
					ACTION.setRequestBody(new String[] {number});
					activity.executeAction();
				} else {
					Toast.makeText(activity, activity.getText(R.string.sel_num_empty), Toast.LENGTH_LONG).show();
				}
			}
		});

		return rootView;

	}

	@Override
	protected int getLayoutID() {
		return R.layout.select_number;
	}

	@Override
	public String getName(Context context) {
		return null;
	}

	@Override
	public IHttpAction getAction() {
		return ACTION;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A cancelled picker leaves the number field unchanged.
		if (resultCode == Activity.RESULT_OK)
		{
			switch (requestCode)
			{
				case PICK_NUMBER:
					Bundle b = data.getExtras();
					SipUri sipUri = (SipUri) b.getParcelable(ContactPickerActivity.EXTRA_URI);
					if (sipUri != null)
					{
						String uriString = sipUri.getUriString();
						// The whole URI string is put into the field and is only normalized when
						// Proceed is pressed.
						mNumber.setText(uriString);
					}
					break;
			}
		}
	}

}
