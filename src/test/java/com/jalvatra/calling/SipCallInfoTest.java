/*
 * Checks under Robolectric that SipCall.sendInfo hands PJSIPWrapper an INFO request carrying the
 * given content type and body, after the app has registered through SipTestSupport.
 */
package com.jalvatra.calling;

import static org.junit.Assert.assertEquals;

import com.jalvatra.pjsipwrapper.PJSIPWrapper;
import com.jalvatra.sip.SipUri;

import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import unique.packagename.VippieApplication;
import unique.packagename.sip.SipTestSupport;

@RunWith(RobolectricTestRunner.class)
public class SipCallInfoTest {

	private SipTestSupport support;

	@After
	public void tearDown() throws Exception {
		support.tearDown();
	}

	@Test
	public void infoCarriesBodyAndContentType() throws Exception {
		support = new SipTestSupport("secret");
		VippieApplication.register();
		// Lets the registration work finish before the call sends anything.
		support.settle();

		new SipCall(new SipUri("bob"), 1, false).sendInfo(support.sipService(), "application/dtmf-relay", "Signal=5");
		List<PJSIPWrapper.Request> sent = PJSIPWrapper.getSentRequests();
		// The INFO is the newest request, so the last element of the recorded list is read.
		PJSIPWrapper.Request info = sent.get(sent.size() - 1);
		assertEquals("INFO", info.method);
		assertEquals("Signal=5", info.body);
		assertEquals("application/dtmf-relay", info.mimeType);
	}
}
