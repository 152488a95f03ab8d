/*
 * Drives the dialer screen when it is opened from tel: links. It checks how a linked number is
 * normalised, which country the spinner picks and how a chosen country rewrites the number. It
 * also checks which numbers become SIP calls and which go to the system dialer. A plan is bought
 * on the test server before the screen opens, and after registration the presence icon and balance
 * button must show the account state. The call helper reports what pressing the call button
 * started.
 */
package unique.packagename.dialer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Spinner;

import com.jalvatra.sip.SipFormattedUri;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import replacement.AccountEndpoints;
import unique.packagename.R;
import unique.packagename.VippieApplication;
import unique.packagename.calling.CallActivity;
import unique.packagename.dialer.widget.Dialpad;
import unique.packagename.http.FastPostHttp;
import unique.packagename.sip.SipTestSupport;

@RunWith(RobolectricTestRunner.class)
public class DialerFragmentTest {

	/**
	 * Returns the SIP user part for an app call, the data string for a hand-off to the system
	 * dialer, or null when nothing started. A null number keeps whatever is on the pad, and any
	 * other started activity fails the test.
	 */
	private static String call(Activity screen, Dialpad pad, String number) {
		if (number != null) {
			pad.setNumber(number);
			DialerScreensTest.idle();
		}
		screen.findViewById(R.id.dialpad_btn_dialer_call).performClick();
		Intent started = shadowOf(screen).getNextStartedActivity();
		if (started == null) {
			return null;
		}
		if (Intent.ACTION_DIAL.equals(started.getAction())) {
			return started.getDataString();
		}
		assertEquals(CallActivity.class.getName(), started.getComponent().getClassName());
		SipFormattedUri uri = started.getParcelableExtra(CallActivity.EXTRA_CALL_URI);
		assertTrue(uri.isExternal());
		return uri.getUser();
	}

	@Test
	public void dialsTheNormalisedNumberInTheChosenCountryAndEmergencyNumbersOnThePhone() throws Exception {
		SipTestSupport support = new SipTestSupport("secret");
		AccountEndpoints.register(support.server);
		AccountEndpoints accounts = AccountEndpoints.of(support.server);
		support.server.users.get("alice").data.put("balance", "12.50");
		accounts.plans.put(7, new AccountEndpoints.Plan(7, "World", true, 30, "5.00", "4.00", 100, "Poland"));
		List<NameValuePair> buy = new ArrayList<NameValuePair>();
		buy.add(new BasicNameValuePair("l", "alice"));
		buy.add(new BasicNameValuePair("p", "secret"));
		buy.add(new BasicNameValuePair("m", "buyPlan"));
		buy.add(new BasicNameValuePair("pm", "{\"id\":7}"));
		// The plan is bought straight through the endpoint before the screen opens; the 7.50
		// checked at the end equals the 12.50 balance less the plan's 5.00.
		new FastPostHttp().request(buy, support.server.getBaseUrl() + "plans.ashx");
		try {
			// The plus sign arrives URL-encoded as %2B; the pad shows it decoded, and the spinner
			// picks GB from the leading 44.
			Activity screen = Robolectric.buildActivity(DialerFragmentActivity.class,
					new Intent(Intent.ACTION_VIEW, Uri.parse("tel:%2B442079460000"))).setup().get();
			Dialpad pad = (Dialpad) screen.findViewById(R.id.dialer_dialpad);
			Spinner countries = (Spinner) screen.findViewById(R.id.country_spinner);
			ImageView state = (ImageView) screen.findViewById(R.id.dialer_state_icon);
			Button balance = (Button) screen.findViewById(R.id.dialpad_btn_balance);
			DialerScreensTest.idle();
			assertEquals("+442079460000", pad.getNumber());
			assertTrue(countries.getSelectedItem().toString().contains("[GB]"));
			assertEquals(R.drawable.presence_offline, shadowOf(state.getDrawable()).getCreatedFromResId());

			// The SIP call drops the plus, so +442079460000 is dialed as 442079460000.
			assertEquals("442079460000", call(screen, pad, null));
			// Spaces and dashes in a link are stripped alike, giving the same number in both
			// cases.
			for (String link : new String[] { "tel:+49 30 5550 1234", "tel:+49-30-5550-1234" }) {
				Activity linked = Robolectric.buildActivity(DialerFragmentActivity.class,
						new Intent(Intent.ACTION_VIEW, Uri.parse(link))).setup().get();
				Dialpad linkedPad = (Dialpad) linked.findViewById(R.id.dialer_dialpad);
				DialerScreensTest.idle();
				assertEquals("+493055501234", linkedPad.getNumber());
				assertEquals("493055501234", call(linked, linkedPad, null));
			}
			// Scans the adapter until an item names PL; if none does, getItem runs past the end
			// and the test fails.
			int poland = 0;
			while (!countries.getAdapter().getItem(poland).toString().contains("[PL]")) {
				poland++;
			}
			countries.setSelection(poland);
			DialerScreensTest.idle();
			// Choosing Poland swaps the country code on the pad's number, so +442079460000 is
			// dialed as 482079460000.
			assertEquals("482079460000", call(screen, pad, null));
			assertTrue(call(screen, pad, "221234567").endsWith("221234567"));
			// 112 is not placed as a SIP call; it is handed to the system dialer as tel:112.
			assertEquals("tel:112", call(screen, pad, "112"));
			// An empty pad starts nothing, and the last number, 112, comes back onto the pad.
			assertNull(call(screen, pad, ""));
			assertEquals("112", pad.getNumber());

			VippieApplication.register();
			support.settle();
			// Registration turns the presence icon from offline to online.
			assertEquals(R.drawable.presence_online, shadowOf(state.getDrawable()).getCreatedFromResId());
			DialerScreensTest.waitFor(() -> balance.getText().toString().contains("100 Mins"));
			assertTrue(balance.getText().toString().contains("7.50"));
		} finally {
			// Runs even when an assertion fails, so the SIP support is always torn down.
			support.tearDown();
		}
	}
}
