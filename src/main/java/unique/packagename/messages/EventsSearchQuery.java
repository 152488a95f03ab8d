/*
 * Pairs a SQL selection with its arguments so both travel together to an events query; the
 * arguments fill the selection's ? placeholders in order.
 */
package unique.packagename.messages;

/**
 * Which events a list shows: a selection on the events table with its arguments.
 */
public class EventsSearchQuery {

	private final String mSelection;
	private final String[] mSelectionArgs;

	public EventsSearchQuery(String selection, String[] selectionArgs) {
		mSelection = selection;
		mSelectionArgs = selectionArgs;
	}

	public String getSelection() {
		return mSelection;
	}

	public String[] getSelectionArgs() {
		return mSelectionArgs;
	}
}
