/*
 * Holds one shared ContactsDAO, created with the class, and returns it to every caller.
 */
package unique.packagename.contacts;

/**
 * Hands out the contacts reader.
 */
public class ContactsDAOProvider {

	private static final ContactsDAO sProvider = new ContactsDAO();

	public static ContactsDAO getProvider() {
		return sProvider;
	}
}
