/*
 * Supplies the contacts list fragment to the InnerActivity host, built from the starting Intent.
 */
package unique.packagename.contacts;

import android.support.v4.app.Fragment;

import unique.packagename.InnerActivity;
import unique.packagename.contacts.view.ContactPickMode;
import unique.packagename.contacts.view.ContactsListFragment;

/**
 * The contacts list on its own screen: the starter's ContactMode and type filter choose between
 * browsing and picking a phone number (given back under "uri").
 */
public class ContactsFragmentActivity extends InnerActivity {

	@Override
	public Fragment getFragment() {
		// Both picker modes, for calls and for SMS, map to the same PICK_PHONE_NUMBER list mode,
		// and the type filter defaults to BUDDY when the starter set none.
		return ContactsListFragment.newInstance(ContactMode.getTypeFilter(getIntent()),
				ContactMode.getMode(getIntent()).isPicker() ? ContactPickMode.PICK_PHONE_NUMBER : ContactPickMode.NORMAL);
	}
}
