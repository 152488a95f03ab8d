package com.jalvatra.sip;

import unique.packagename.events.data.EventData;

/** SIP MESSAGE sending. */
public interface ISipMessagesManager {

	/** Sends the event's body to its remote URI; the delivery status comes back to its factory. */
	void sendMessage(EventData eventData);
}
