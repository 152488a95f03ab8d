/*
 * Holds the list's search text, trimmed and never null, so callers can put it into a LIKE pattern
 * directly.
 */
package unique.packagename.contacts.view;

/**
 * The text a contacts list is filtered by; matches are highlighted in the rows.
 */
public class ContactsSearchQuery {

	private String mTextQuery = "";

	public String getTextQuery() {
		return mTextQuery;
	}

	public void setTextQuery(String textQuery) {
		mTextQuery = textQuery == null ? "" : textQuery.trim();
	}
}
