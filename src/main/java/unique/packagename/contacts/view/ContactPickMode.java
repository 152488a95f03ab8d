/*
 * Each ContactsListFragment gets its mode through newInstance and keeps it in its arguments by
 * name.
 */
package unique.packagename.contacts.view;

/**
 * A contacts list for browsing (rows are contacts) or for picking a phone number (rows are
 * phones, column 5 the number).
 */
public enum ContactPickMode {
	NORMAL, PICK_PHONE_NUMBER
}
