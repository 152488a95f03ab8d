/*
 * Inflates a one-field form. OK normalizes the typed number, rejects an empty result with a toast,
 * and otherwise writes the number to the user's own profile. The fragment then removes itself and,
 * when its activity implements OnChangeNumberResult, passes the profile's user name to it.
 */
package unique.packagename.registration.number;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

import unique.packagename.R;
import unique.packagename.VippieFragment;
import unique.packagename.features.profile.IUserProfile;
import unique.packagename.features.profile.UserProfileProvider;
import unique.packagename.sip.PhoneNumberVippie;

/**
 * Asks the user's phone number and keeps it in the profile; then it leaves and tells the host
 * (an OnChangeNumberResult).
 */
public class ChangeNumberFragment extends VippieFragment {

	public interface OnChangeNumberResult {
		void onChangeNumberSuccess(String profileName);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.change_number, container, false);
		final EditText number = (EditText) view.findViewById(R.id.change_number_number);
		view.findViewById(R.id.change_number_ok).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String phone = PhoneNumberVippie.normalizeNumber(number.getText().toString());
				// The form stays open so the user can type the number again.
				if (phone.length() == 0) {
					Toast.makeText(getContext(), R.string.sel_num_empty, Toast.LENGTH_LONG).show();
					return;
				}
				IUserProfile profile = UserProfileProvider.getMyProfile();
				profile.edit().setPhone(phone).commit();
				// Fragment transactions commit asynchronously, so the fragment is still attached
				// here and getActivity still returns the host.
				onBackPressed();
				if (getActivity() instanceof OnChangeNumberResult) {
					((OnChangeNumberResult) getActivity()).onChangeNumberSuccess(profile.getUserName());
				}
			}
		});
		return view;
	}

	public void onBackPressed() {
		// Removes only this fragment. No back-stack entry is added, so Back does not bring it
		// back.
		getFragmentManager().beginTransaction().remove(this).commit();
	}

	@Override
	public String getName(Context context) {
		// Null, so this fragment gives no name.
		return null;
	}
}
