/*
 * EventsAdapter asks it for each row's entry and view type index, given the event's type and
 * subtype columns, and for the list's view type count and view mode.
 */
package unique.packagename.events.entry;

import android.database.Cursor;

import java.util.Collection;

/**
 * Which entry draws each event type of a list.
 */
public interface IEntryTypeProvider {

	/** How a list shows its rows. */
	enum ViewMode {
		COMMON
	}

	Collection<EventEntry> getEventTypeMap();

	int getViewTypeCount();

	ViewMode getViewMode();

	EventEntry getEntryByType(Integer type, Integer isFreelance);

	int getIndexOfType(Integer type, Integer isFreelance, Cursor cursor);
}
