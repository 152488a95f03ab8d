/*
 * Hosts a new PlansFragment inside the InnerActivity shell, which creates it through getFragment.
 */
package unique.packagename.features.plans;

import android.support.v4.app.Fragment;

import unique.packagename.InnerActivity;

/**
 * The plans list (the account screen's plans row).
 */
public class PlansFragmentActivity extends InnerActivity {

	@Override
	public Fragment getFragment() {
		return new PlansFragment();
	}
}
