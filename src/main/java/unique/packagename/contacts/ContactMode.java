/*
 * Carries how the contacts screen is opened, through its starting Intent. setMode and
 * setTypeFilter write two extras, and getMode and getTypeFilter read them back with defaults, so a
 * starter that sets nothing gets NORMAL browsing of BUDDY contacts.
 */
package unique.packagename.contacts;

import android.content.Intent;

import unique.packagename.contacts.model.ContactsFilter;

/**
 * How ContactsFragmentActivity is used: browsing, or picking a phone number that goes back to
 * the starter as a SipUri under "uri". The starter puts the mode and the type filter into its
 * intent.
 */
public enum ContactMode {
	NORMAL, PICK_PHONE_NUMBER_FOR_TELL, PICK_PHONE_NUMBER_FOR_TELL_SMS;

	private static final String EXTRA_MODE = "contact_mode";
	private static final String EXTRA_TYPE_FILTER = "contact_type_filter";

	/**
	 * Stores the constant's name as a string, which getMode turns back into the constant with
	 * valueOf.
	 */
	public static void setMode(ContactMode mode, Intent intent) {
		intent.putExtra(EXTRA_MODE, mode.name());
	}

	public static ContactMode getMode(Intent intent) {
		String mode = intent.getStringExtra(EXTRA_MODE);
		// A missing extra means NORMAL, while a string that names no constant makes valueOf throw
		// IllegalArgumentException.
		return mode == null ? NORMAL : valueOf(mode);
	}

	public static void setTypeFilter(Intent intent, int type) {
		intent.putExtra(EXTRA_TYPE_FILTER, type);
	}

	public static ContactsFilter getTypeFilter(Intent intent) {
		return ContactsFilter.fromType(intent.getIntExtra(EXTRA_TYPE_FILTER, ContactsFilter.BUDDY.getType()));
	}

	public boolean isPicker() {
		return this != NORMAL;
	}
}
