/*
 * Covers the screens around the dialer against a local provider server: rate checking, the rates
 * list, call-log details, feedback and help. setUp gives one user a balance of 10 and three rate
 * prefixes, including a longer 447 prefix with no SMS rate, and points the app's settings at the
 * server. Each test opens its screen with Robolectric and uses waitFor until the server's answers
 * show on the views. The static helpers are shared with the dialer fragment test in the same
 * package.
 */
package unique.packagename.dialer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.jalvatra.sip.SipFormattedUri;

import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import replacement.CallEndpoints;
import replacement.ProfileEndpoints;
import replacement.ProviderServer;
import replacement.RatesEndpoints;
import unique.packagename.BuildConfig;
import unique.packagename.R;
import unique.packagename.VippieApplication;
import unique.packagename.calling.CallActivity;
import unique.packagename.callslog.CallsLogInfoActivity;
import unique.packagename.events.EventsContract;
import unique.packagename.events.data.CallEventData;
import unique.packagename.events.data.EventData;
import unique.packagename.features.rates.RatesActivity;
import unique.packagename.features.recharge.AccountScreenTest.DebuggingSwitch;
import unique.packagename.messages.MessagesFragmentActivity;
import unique.packagename.settings.SettingsEditor;

@RunWith(RobolectricTestRunner.class)
public class DialerScreensTest {

	private ProviderServer server;
	private ProviderServer.User alice;

	@Before
	public void setUp() throws Exception {
		server = new ProviderServer().start();
		CallEndpoints.register(server);
		RatesEndpoints.register(server);
		ProfileEndpoints.register(server);
		alice = server.addUser("alice", "secret");
		alice.data.put("balance", "10");
		// Rates are keyed by prefix, with the call rate given before the SMS rate; the empty SMS
		// rate on 447 is what leaves the SMS list one row short in the rates test.
		server.rates.put("44", new ProviderServer.Rate("United Kingdom", "0.10", "0.05"));
		server.rates.put("447", new ProviderServer.Rate("United Kingdom mobile", "0.25", ""));
		server.rates.put("48", new ProviderServer.Rate("Poland", "0.02", "0.04"));
		SettingsEditor editor = VippieApplication.getSettings().getEditor();
		editor.setSetting("web_server_url", server.getBaseUrl());
		editor.setSetting("settings_key_user_name", "alice");
		editor.setSetting("settings_key_password", "secret");
		editor.commit();
		// Reset only after the commit, once the new server address and credentials are stored.
		VippieApplication.getWAServersProvider().reset();
	}

	@After
	public void tearDown() {
		server.stop();
	}

	/**
	 * Polls up to 200 times, 25 ms apart (about five seconds), running main-looper tasks each
	 * round so posted results reach the views. The final assert fails the test if the condition
	 * never held.
	 */
	static void waitFor(BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
			Thread.sleep(25);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(done.getAsBoolean());
	}

	/**
	 * Runs every task queued on the main looper, so posted UI work is done before the next check.
	 */
	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	static String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	@Test
	public void checkRateShowsDestinationRateAndMinutesOfTheBalance() throws Exception {
		Activity screen = Robolectric.buildActivity(CheckrateActivity.class).setup().get();
		View root = screen.getWindow().getDecorView();
		((EditText) screen.findViewById(R.id.checkrate_prefix)).setText("+44 20 7946");
		// The prefix 44 matches but 447 does not, since 2 follows the 44; at a 0.10 rate, a
		// balance of 10 lasts 10 / 0.10 = 100 minutes.
		screen.findViewById(R.id.checkrate_btn_checkrate).performClick();
		waitFor(() -> !text(root, R.id.checkrate_info_destination_value).isEmpty());
		assertEquals("United Kingdom", text(root, R.id.checkrate_info_destination_value));
		assertEquals("0.10", text(root, R.id.checkrate_info_rate_value));
		assertEquals("100", text(root, R.id.checkrate_info_duration_value));
	}

	@Test
	public void ratesListsTheChosenCountrysCallAndSmsRates() throws Exception {
		Activity screen = Robolectric.buildActivity(RatesActivity.class).setup().get();
		Spinner spinner = (Spinner) screen.findViewById(R.id.rates_country_spiner);
		int uk = 0;
		// Finds the spinner item for +44; if it is missing, getItem runs past the end and the test
		// fails.
		while (!spinner.getAdapter().getItem(uk).toString().contains("(+44)")) {
			uk++;
		}
		spinner.setSelection(uk);
		ViewGroup calls = (ViewGroup) screen.findViewById(R.id.rates_cr);
		ViewGroup sms = (ViewGroup) screen.findViewById(R.id.rates_sr);
		// Two call rows are expected, one for the 44 prefix and one for 447.
		waitFor(() -> calls.getChildCount() == 2);
		assertEquals("United Kingdom", text(calls.getChildAt(0), R.id.rates_row_destination));
		assertEquals("0.10 USD", text(calls.getChildAt(0), R.id.rates_row_rate));
		assertEquals("0.25 USD", text(calls.getChildAt(1), R.id.rates_row_rate));
		// Only 44 has an SMS rate, so the SMS list has a single row.
		assertEquals(1, sms.getChildCount());
		assertEquals("0.05 USD", text(sms.getChildAt(0), R.id.rates_row_rate));
		assertEquals(View.VISIBLE, screen.findViewById(R.id.rates_sms_rates).getVisibility());
	}

	/**
	 * Builds an outgoing call event at the given time, with pay stored as 1 or 0.
	 */
	private static CallEventData call(String number, long time, boolean pay) {
		CallEventData call = new CallEventData();
		call.setNumber(number);
		call.setType(EventsContract.TYPE_CALL, 0);
		call.setTimestamp(time);
		call.setDirection(EventsContract.DIRECTION_OUTGOING);
		call.setData("pay", pay ? "1" : "0");
		call.setData("data1", "65");
		return call;
	}

	@Test
	public void callLogDetailsListTheDaysCallsWithRatesAndActions() throws Exception {
		// Times are in milliseconds from a fixed timestamp. The second call is 60000 ms (one
		// minute) later, the third is 3 × 86400000 ms (three days) later, and the fourth goes to
		// another number.
		long day = 1700000000000L;
		Activity host = Robolectric.buildActivity(Activity.class).setup().get();
		EventData first = call("442079460000", day, true);
		first.save(host);
		call("442079460000", day + 60000, true).save(host);
		call("442079460000", day + 3 * 86400000L, true).save(host);
		call("48221234567", day, true).save(host);

		ActivityController<CallsLogInfoActivity> opened = Robolectric
				.buildActivity(CallsLogInfoActivity.class, CallsLogInfoActivity.newInstance(host, first)).setup();
		CallsLogInfoActivity screen = opened.get();
		View root = screen.getWindow().getDecorView();
		ViewGroup calls = (ViewGroup) screen.findViewById(R.id.contact_callog_incoming);
		// Two rows: only the first number's calls on the opened event's day are listed, so the
		// three-days-later call and the other number's call are left out.
		waitFor(() -> calls.getChildCount() == 2 && !text(root, R.id.sms_rate).isEmpty());
		assertEquals("442079460000", text(root, R.id.callslog_info_name));
		assertEquals("0.10 USD", text(root, R.id.call_rate));
		assertEquals("0.05 USD", text(root, R.id.sms_rate));
		assertEquals(View.GONE, screen.findViewById(R.id.freecall).getVisibility());

		// The call button starts an external SIP call to the logged number.
		screen.findViewById(R.id.int_call).performClick();
		Intent started = shadowOf(screen).getNextStartedActivity();
		assertEquals(CallActivity.class.getName(), started.getComponent().getClassName());
		SipFormattedUri uri = started.getParcelableExtra(CallActivity.EXTRA_CALL_URI);
		assertEquals("442079460000", uri.getUser());
		assertTrue(uri.isExternal());
		screen.findViewById(R.id.int_sms).performClick();
		started = shadowOf(screen).getNextStartedActivity();
		assertEquals(MessagesFragmentActivity.class.getName(), started.getComponent().getClassName());
		// Adding a contact passes the number to the system insert screen and closes this one.
		screen.findViewById(R.id.panel_found_user_add_new).performClick();
		started = shadowOf(screen).getNextStartedActivity();
		assertEquals("442079460000", started.getStringExtra(android.provider.ContactsContract.Intents.Insert.PHONE));
		assertTrue(screen.isFinishing());

		// a closed details screen no longer takes the rates that a later one asks for
		TextView closedRate = (TextView) screen.findViewById(R.id.call_rate);
		// The first screen is destroyed before the rate changes. The new screen's answer must land
		// only on its own views, so the old view keeps 0.10.
		opened.pause().stop().destroy();
		server.rates.put("44", new ProviderServer.Rate("United Kingdom", "0.20", "0.05"));
		View again = Robolectric.buildActivity(CallsLogInfoActivity.class, CallsLogInfoActivity.newInstance(host, first))
				.setup().get().getWindow().getDecorView();
		waitFor(() -> text(again, R.id.call_rate).equals("0.20 USD"));
		assertEquals("0.10 USD", closedRate.getText().toString());
	}

	@Test
	public void feedbackAsksForTheEmailStoresItAndMailsSupport() throws Exception {
		Activity screen = Robolectric.buildActivity(FeedbackActivity.class).setup().get();
		((EditText) screen.findViewById(R.id.feedback_text)).setText("Great app & more");
		// The background starts invisible, before anything is sent.
		assertEquals(View.INVISIBLE, screen.findViewById(R.id.feedback_bg).getVisibility());
		screen.findViewById(R.id.feedback_send).performClick();
		// Sending first asks for an email in a dialog; confirming stores it on the server profile
		// and finishes the screen.
		AlertDialog prompt = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		((EditText) shadowOf(prompt).getView()).setText("alice@example.org");
		prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(screen::isFinishing);
		assertEquals("alice@example.org", alice.data.get("profile.em"));
		Intent chooser = shadowOf(screen).getNextStartedActivity();
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SENDTO, mail.getAction());
		// The chooser wraps a SENDTO mailto whose subject and body are URL-encoded: spaces become
		// %20, and & becomes %26 so it is not read as a new parameter.
		assertEquals("mailto:support@rinboo.example?subject=Feedback&body=Great%20app%20%26%20more",
				mail.getDataString());
	}

	@Test
	@Config(shadows = DebuggingSwitch.class)
	public void helpTutorialAndTermsPagesOpenInTheWebView() throws Exception {
		Activity help = Robolectric.buildActivity(HelpActivity.class).setup().get();
		ListView list = (ListView) ((ViewGroup) help.findViewById(android.R.id.content)).getChildAt(0);
		int[] links = { R.string.help_link_faq, R.string.help_link_tutorial, R.string.dialer_eula };
		for (int i = 0; i < links.length; i++) {
			// Items 0 to 2 each open the web view on their link string, with the page titled by
			// the item's text.
			shadowOf(list).performItemClick(i);
			Activity page = Robolectric.buildActivity(SimpleWebView.class, shadowOf(help).getNextStartedActivity()).setup().get();
			assertEquals(help.getString(links[i]), shadowOf((WebView) page.findViewById(R.id.web_view_screen)).getLastLoadedUrl());
			assertEquals(list.getItemAtPosition(i), page.getTitle().toString());
			assertEquals(BuildConfig.DEBUG, DebuggingSwitch.enabled);
		}
		// Item 3 opens the feedback screen instead of a page.
		shadowOf(list).performItemClick(3);
		assertEquals(FeedbackActivity.class.getName(), shadowOf(help).getNextStartedActivity().getComponent().getClassName());
	}
}
