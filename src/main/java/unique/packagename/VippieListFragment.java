/*
 * Base list fragment that supplies its title through IVippieFragment and can put a title on its
 * host's action bar.
 */
package unique.packagename;

import android.support.v4.app.ListFragment;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;

/**
 * Base of the app's list fragments; each names itself through getName(Context).
 */
public abstract class VippieListFragment extends ListFragment implements IVippieFragment {

	public void setActionBarTitle(String title) {
		// Does nothing for a null title, for a host that is not an AppCompatActivity, or for a
		// host without an action bar.
		if (title != null && getActivity() instanceof AppCompatActivity) {
			ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
			if (actionBar != null) {
				actionBar.setTitle(title);
			}
		}
	}
}
