/*
 * Maps each conversation event to one of four row layouts for the shared events list. The list
 * asks getEntryByType for the entry that binds a row, and getIndexOfType for the view type index,
 * which must stay below getViewTypeCount. Both use the same three entry instances. Voice and audio
 * messages share one entry but get two indices, split by the cursor's direction column.
 */
package unique.packagename.messages;

import android.database.Cursor;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import unique.packagename.events.EventsContract;
import unique.packagename.events.entry.AudioAttachmentEventEntry;
import unique.packagename.events.entry.CallEventEntry;
import unique.packagename.events.entry.EventEntry;
import unique.packagename.events.entry.IEntryTypeProvider;
import unique.packagename.events.entry.MessageAggregateEventEntry;

/**
 * Entries of a conversation: calls, voice messages (incoming and outgoing have their own layouts)
 * and every other message or group chat event.
 */
public class MessagesEntryTypeProvider implements IEntryTypeProvider {

	private final EventEntry mCallEntry = new CallEventEntry();
	private final EventEntry mAudioEntry = new AudioAttachmentEventEntry();
	private final EventEntry mMessageEntry = new MessageAggregateEventEntry();
	/**
	 * The same three instances are returned by getEntryByType, and getIndexOfType compares against
	 * them by reference, so they must not be recreated per call.
	 */
	private final List<EventEntry> mEntries = Arrays.asList(mCallEntry, mAudioEntry, mMessageEntry);

	@Override
	public Collection<EventEntry> getEventTypeMap() {
		return mEntries;
	}

	@Override
	public int getViewTypeCount() {
		// Indices handed out by getIndexOfType: 0 call, 1 incoming audio, 2 outgoing audio, 3
		// everything else. Adding a layout means raising this count.
		return 4;
	}

	@Override
	public ViewMode getViewMode() {
		return ViewMode.COMMON;
	}

	@Override
	public EventEntry getEntryByType(Integer type, Integer subtype) {
		// The call test comes first, so a call row is a call even if its subtype matches the voice
		// or audio values.
		if (type == EventsContract.TYPE_CALL) {
			return mCallEntry;
		}
		if (subtype == EventsContract.SUBTYPE_VOICE || subtype == EventsContract.SUBTYPE_AUDIO) {
			return mAudioEntry;
		}
		return mMessageEntry;
	}

	@Override
	public int getIndexOfType(Integer type, Integer subtype, Cursor cursor) {
		EventEntry entry = getEntryByType(type, subtype);
		if (entry == mAudioEntry) {
			// column 12 (direction) picks the incoming or the outgoing layout
			return cursor.getInt(12) == EventsContract.DIRECTION_INCOMING ? 1 : 2;
		}
		// Anything neither call nor audio, including group chat events, falls to index 3.
		return entry == mCallEntry ? 0 : 3;
	}
}
