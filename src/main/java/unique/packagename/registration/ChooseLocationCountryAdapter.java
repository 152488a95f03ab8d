/*
 * Adds nothing to CountryAdapter; it only passes the activity on to it.
 */
package unique.packagename.registration;

import android.app.Activity;

/**
 * The countries of the registration screens' country spinner, flag and label per row.
 */
public class ChooseLocationCountryAdapter extends CountryAdapter {

	public ChooseLocationCountryAdapter(Activity activity) {
		super(activity);
	}
}
