/*
 * Adapts the country list for a spinner whose closed row shows only the dialing code derived from
 * the selected country label.
 */
package unique.packagename.registration.signup;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import unique.packagename.R;
import unique.packagename.registration.CountryAdapter;

public class NumberCountryAdapter extends CountryAdapter {

	public NumberCountryAdapter(Context context) {
		super(context);
	}

	@Override
	public View getSpinnerView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(
					R.layout.sign_up_number_spinner_item_closed, null);
		}
		// The code is extracted from the label and prefixed with a plus sign, so an extracted "44"
		// displays as "+44". No flag or name is set.
		String countryCode = "+"
				+ getCountryCodeFromLabel((String) getItem(position));
		((TextView) convertView.findViewById(R.id.country_code))
				.setText(countryCode);
		return convertView;
	}
}
