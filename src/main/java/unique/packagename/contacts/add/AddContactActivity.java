/*
 * Hosts SearchContactFragment as the single fragment of an InnerActivity screen; the search and
 * the opening of a found user happen in that fragment.
 */
package unique.packagename.contacts.add;

import android.support.v4.app.Fragment;

import unique.packagename.InnerActivity;
import unique.packagename.features.search.SearchContactFragment;

/**
 * Find friends: searches the app's users by name, number or e-mail; a found user opens in the
 * contact info, where it can be added to the phone book.
 */
public class AddContactActivity extends InnerActivity {

	@Override
	public Fragment getFragment() {
		return new SearchContactFragment();
	}
}
