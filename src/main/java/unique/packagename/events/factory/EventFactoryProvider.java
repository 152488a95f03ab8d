/*
 * Holds the fixed list of event factories and hands them out: getFactoryByType returns the first
 * whose handles accepts the type and subtype, so the list order decides which class a kind gets.
 */
package unique.packagename.events.factory;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import unique.packagename.events.EventsContract;
import unique.packagename.events.data.AudioAttachmentEventData;
import unique.packagename.events.data.CallEventData;
import unique.packagename.events.data.EventData;

/**
 * The factories of every event kind; a kind with subtypes comes before the catch-all of its type.
 */
public class EventFactoryProvider {

	/**
	 * E.g. TYPE_MESSAGE with SUBTYPE_AUDIO stops at the AudioAttachmentEventData factory, while
	 * any other message subtype falls through to the plain EventData one; calls and voicemails
	 * take any subtype.
	 */
	private static final List<EventFactory> sFactories = Arrays.asList(
			new EventFactory(CallEventData.class, EventsContract.TYPE_CALL),
			new EventFactory(AudioAttachmentEventData.class, EventsContract.TYPE_VOICEMAIL),
			new EventFactory(AudioAttachmentEventData.class, EventsContract.TYPE_MESSAGE, EventsContract.SUBTYPE_VOICE,
					EventsContract.SUBTYPE_AUDIO),
			new EventFactory(EventData.class, EventsContract.TYPE_MESSAGE),
			new EventFactory(AudioAttachmentEventData.class, EventsContract.TYPE_GROUP_CHAT,
					EventsContract.SUBTYPE_VOICE, EventsContract.SUBTYPE_AUDIO),
			new EventFactory(EventData.class, EventsContract.TYPE_GROUP_CHAT));

	private static final List<IEventFactory> sSubParsers = new ArrayList<>();

	/** Null for a kind the app does not know. */
	public static IEventFactory getFactoryByType(int type, int subtype) {
		for (EventFactory factory : sFactories) {
			if (factory.handles(type, subtype)) {
				return factory;
			}
		}
		return null;
	}

	public static Iterable<IEventFactory> getSipFactoryParsers() {
		// A fresh list on each call, so callers cannot change the factory order.
		return new ArrayList<IEventFactory>(sFactories);
	}

	/** Parsers for what a message's parser leaves over; the bodies in use leave nothing. */
	public static Iterable<IEventFactory> getSipFactorySubParsers() {
		return sSubParsers;
	}
}
