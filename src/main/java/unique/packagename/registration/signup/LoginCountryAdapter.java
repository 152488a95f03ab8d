/*
 * Adapts the country list for a spinner whose closed row shows the country's prepared name and its
 * flag. Each item is read from CountryAdapter as a String label.
 */
package unique.packagename.registration.signup;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import unique.packagename.R;
import unique.packagename.registration.CountryAdapter;

public class LoginCountryAdapter extends CountryAdapter {

	public LoginCountryAdapter(Context context) {
		super(context);
	}

	@Override
	public View getSpinnerView(int position, View convertView, ViewGroup parent) {
		// The row is inflated only when there is no view to recycle, with no parent, so later rows
		// reuse the same layout.
		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(
					R.layout.sign_up_login_spinner_item_closed, null);
		}
		String country = (String) getItem(position);
		((TextView) convertView.findViewById(R.id.country_name))
				.setText(prepareCountryName(country));
		updateFlag(convertView, country);
		return convertView;
	}
}
