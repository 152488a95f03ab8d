/*
 * sendMessage queues a ServiceRunnable on the shared service executor, which calls
 * SipService.sendMessage once the service is bound. open and close only set or clear the held
 * SipManager.
 */
package unique.packagename.sip;

import com.jalvatra.sip.ISipMessagesManager;

import unique.packagename.events.data.EventData;
import unique.packagename.service.ServiceExecutorProvider;
import unique.packagename.service.ServiceRunnable;
import unique.packagename.service.SipService;

/**
 * Sends SIP messages through SipService once it is bound; the delivery status comes back through
 * the event's factory.
 */
public class SipMessagesManager implements ISipMessagesManager {

	private SipManager mSipManager;

	public void open(SipManager sipManager) {
		mSipManager = sipManager;
	}

	public void close() {
		mSipManager = null;
	}

	@Override
	public void sendMessage(final EventData eventData) {
		// Returns at once; the send runs later on the executor, with eventData captured as it
		// stands.
		ServiceExecutorProvider.getServiceExecutor().execute(new ServiceRunnable() {
			@Override
			public void run(SipService service) {
				service.sendMessage(eventData);
			}
		});
	}
}
