/*
 * Tests SipUri parsing and formatting: a full URI with port and parameters, a display-name form
 * with an int-prefixed external number, and a bare number completed with the configured SIP
 * server.
 */
package com.jalvatra.sip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import unique.packagename.VippieApplication;

@RunWith(RobolectricTestRunner.class)
public class SipUriTest {

	@Test
	public void parsesUserHostPortAndParams() {
		SipUri uri = SipUri.parse("sip:alice@sip.example.org:5080;lr;transport=tcp");
		assertEquals("alice", uri.getUser());
		assertEquals("sip.example.org", uri.getHost());
		assertEquals(5080, uri.getPort());
		// The parameters keep their leading semicolon, so appending them rebuilds the original
		// URI.
		assertEquals(";lr;transport=tcp", uri.getParams());
		assertFalse(uri.isExternal());
		assertEquals("sip:alice@sip.example.org:5080;lr;transport=tcp", uri.getFullUriString());
	}

	@Test
	public void displayNameFormOfAnExternalNumber() {
		SipUri uri = SipUri.parse("\"Bob Smith\" <sip:int4860012345@sip.example.org>");
		assertEquals("Bob Smith", uri.getDisplayName());
		assertTrue(uri.isExternal());
		// The int prefix marks the number as external and is replaced by "+" in its normalized
		// form.
		assertEquals("+4860012345", uri.getNormalizedNumber());
		assertEquals("\"Bob Smith\" <sip:int4860012345@sip.example.org>", uri.getFullUriString());

		SipFormattedUri formatted = new SipFormattedUri(uri, uri.isExternal());
		// SipFormattedUri strips the prefix from the user but puts it back in the full URI.
		assertEquals("4860012345", formatted.getUser());
		assertEquals("sip:int4860012345@sip.example.org", formatted.getFullUriWithPrefix());
	}

	@Test
	public void bareNumberGoesToTheUsersSipServer() {
		SipUri uri = SipUri.parse("4860012345");
		assertEquals("4860012345", uri.getUser());
		assertEquals("", uri.getHost());
		uri.setExternal(true);
		String server = VippieApplication.getSettings().getSipServer();
		assertEquals("sip:int4860012345@" + server, uri.getFullUriWithPrefix());
		// getUriString stays the bare number, and only the full form gets the prefix and server.
		assertEquals("4860012345", uri.getUriString());
	}
}
