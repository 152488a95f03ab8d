/*
 * Maps the integer passed through the Intent to a filter: only BUDDY's value gives BUDDY, and any
 * other number, unknown ones included, gives ALL.
 */
package unique.packagename.contacts.model;

/**
 * Which contacts a list shows: the app users among them (buddies) or all with a phone number. The
 * type is the number a picker's starter passes (ContactMode.setTypeFilter).
 */
public enum ContactsFilter {
	ALL(2), BUDDY(1);

	private final int mType;

	ContactsFilter(int type) {
		mType = type;
	}

	public int getType() {
		return mType;
	}

	public static ContactsFilter fromType(int type) {
		return type == BUDDY.mType ? BUDDY : ALL;
	}
}
