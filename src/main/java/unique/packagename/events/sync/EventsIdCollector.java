/*
 * Collects the ids and thread states one sync sends to the server, then tells which of them to
 * mark synced afterwards.
 */
package unique.packagename.events.sync;

import java.util.ArrayList;
import java.util.List;

/**
 * Local changes one events sync uploads: deleted, starred and unstarred events (server ids) and
 * archived or restored threads.
 */
public class EventsIdCollector {

	/** A thread's state: 1 archived, 2 not archived. */
	public static class Item {
		public final int thType;
		public final int state;
		public final String thNumber;

		public Item(int thType, int state, String thNumber) {
			this.thType = thType;
			this.state = state;
			this.thNumber = thNumber;
		}
	}

	public final List<Long> idsToDelete = new ArrayList<>();
	public final List<Long> idsToStarred = new ArrayList<>();
	public final List<Long> idsToUnStarred = new ArrayList<>();
	public final List<Item> thItems = new ArrayList<>();

	/**
	 * True when all four lists are empty, so there is nothing to upload.
	 */
	public boolean isEmpty() {
		return idsToDelete.isEmpty() && idsToStarred.isEmpty() && idsToUnStarred.isEmpty() && thItems.isEmpty();
	}

	/** Events whose star change the server took. */
	public List<Long> getMarkAsSyncedEvents() {
		// Starred ids come first, then unstarred; deleted ids are not included.
		List<Long> ids = new ArrayList<>(idsToStarred);
		ids.addAll(idsToUnStarred);
		return ids;
	}

	public List<String> getMarkAsSyncedThreads() {
		// Numbers are in thItems order; a thread listed twice appears twice.
		List<String> numbers = new ArrayList<>();
		for (Item item : thItems) {
			numbers.add(item.thNumber);
		}
		return numbers;
	}
}
