/*
 * Base screen that hosts a single fragment in the content view and uses that fragment's name as
 * the action bar title.
 */
package unique.packagename;

import android.os.Bundle;
import android.support.v4.app.Fragment;

/**
 * A screen that shows one fragment, given by getFragment(), and takes its title from it.
 */
public abstract class InnerActivity extends VippieActionBarActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// On recreation the fragment manager restores the fragment itself, so adding it again
		// would stack a second copy.
		if (savedInstanceState == null) {
			// commitNow makes the fragment findable at once, so getName just below can read its
			// title.
			getSupportFragmentManager().beginTransaction().replace(android.R.id.content, getFragment()).commitNow();
		}
		setActionBarTitle(getName());
	}

	public abstract Fragment getFragment();

	@Override
	public String getName() {
		Fragment fragment = getSupportFragmentManager().findFragmentById(android.R.id.content);
		return fragment instanceof IVippieFragment ? ((IVippieFragment) fragment).getName(this) : null;
	}
}
