/*
 * A pair of calls per parser: matchBodyTo selects the parser for a body, then parseBody fills the
 * event and may hand remaining text to another parser.
 */
package unique.packagename.events.data.parser;

import com.jalvatra.sip.SipUri;

import unique.packagename.events.data.EventData;

/**
 * Reads the body of an incoming SIP MESSAGE into an event.
 */
public interface ISipMessageEventParser {

	boolean matchBodyTo(String body, boolean outgoing);

	/** Fills the event from the body; returns what is left for a sub-parser, or null. */
	String parseBody(EventData event, String body, SipUri from, boolean outgoing);
}
