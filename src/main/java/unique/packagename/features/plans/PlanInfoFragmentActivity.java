/*
 * Hosts a new PlanInfoFragment inside the InnerActivity shell; the fragment, not this class, reads
 * the plan from the intent.
 */
package unique.packagename.features.plans;

import android.support.v4.app.Fragment;

import unique.packagename.InnerActivity;

/**
 * Shows the plan of its intent's "key_plan" extra (PlanInfoFragment reads it from here).
 */
public class PlanInfoFragmentActivity extends InnerActivity {

	@Override
	public Fragment getFragment() {
		return new PlanInfoFragment();
	}
}
