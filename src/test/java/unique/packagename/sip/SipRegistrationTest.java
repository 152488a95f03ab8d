/*
 * Follows account registration through SipManager: a direct register, a refusal, a push that wakes
 * the app for a call, and a boot that schedules a start. Each test builds the support through
 * start first, so the manager fetched afterwards is a fresh one. The listener records every
 * registration result code. These are SIP status codes, so 200 marks acceptance and 401 a refusal.
 */
package unique.packagename.sip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.jalvatra.pjsipwrapper.PJSIPWrapper;
import com.jalvatra.sip.ISipManager;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import unique.packagename.VippieApplication;
import unique.packagename.events.sync.EventsSyncService;
import unique.packagename.service.ServiceAutoStarter;
import unique.packagename.service.cloud.MyFirebaseMessagingService;
import unique.packagename.service.pjsip.PJSIPManager;

@RunWith(RobolectricTestRunner.class)
public class SipRegistrationTest {

	private SipTestSupport support;
	/**
	 * Filled by onRegistrationResult in arrival order, and the other callbacks ignore their
	 * events.
	 */
	private final List<Integer> results = new ArrayList<Integer>();
	private final ISipManager.SipManagerListener listener = new ISipManager.SipManagerListener() {
		public void onRegistrationStarted(ISipManager manager) {
		}

		public void onRegistrationResult(ISipManager manager, int code, int previousCode, String reason) {
			results.add(code);
		}

		public void onReady(ISipManager manager) {
		}

		public void onOpen(ISipManager manager) {
		}

		public void onClose(ISipManager manager) {
		}

		public void onAccounts(ISipManager manager) {
		}
	};

	private SipManager start(String password) throws Exception {
		// Creating the support resets the manager singleton, so it must come before getSipManager.
		support = new SipTestSupport(password);
		SipManager sipManager = VippieApplication.getSipManager();
		sipManager.registerListener(listener);
		return sipManager;
	}

	@After
	public void tearDown() throws Exception {
		support.tearDown();
	}

	@Test
	public void registerOpensRegistersAndCloses() throws Exception {
		SipManager sipManager = start("secret");
		VippieApplication.register();
		support.settle();

		assertTrue(PJSIPManager.isInited());
		assertTrue(results.contains(200));
		assertTrue(sipManager.isRegistered());
		assertEquals(200, support.sipService().getRegistrationStatus());
		// The push token reaches the server off the loopers, so this polls up to 50 times at 100
		// ms.
		for (int i = 0; i < 50 && !support.server.users.get("alice").data.containsKey("push_token"); i++)
			Thread.sleep(100);
		assertNotNull(support.server.users.get("alice").data.get("push_token"));

		// the SIP server's notice of a waiting voicemail brings the events
		support.otherStartedServices.clear();
		// Earlier starts were cleared just above, so the sync service must be the first recorded
		// start.
		PJSIPWrapper.messageWaiting(1);
		support.settle();
		assertEquals(EventsSyncService.class.getName(), support.otherStartedServices.get(0).getComponent().getClassName());

		sipManager.unregister();
		// Unregistering takes effect at once, before any settle.
		assertFalse(sipManager.isRegistered());
		sipManager.close();
		// The engine is only deinitialised once the work posted by close has run.
		support.settle();
		assertFalse(PJSIPManager.isInited());
	}

	@Test
	public void refusedRegistrationIsReportedAsFailure() throws Exception {
		// This password differs from the one the server holds for alice, so the server answers
		// 401.
		SipManager sipManager = start("");
		VippieApplication.register();
		support.settle();

		assertTrue(results.contains(401));
		assertFalse(results.contains(200));
		assertFalse(sipManager.isRegistered());
		// After the refusal the manager must be neither registered nor still registering.
		assertFalse(sipManager.isRegistering());
	}

	@Test
	public void incomingCallPushRegistersAndOpensTheCallScreen() throws Exception {
		SipManager sipManager = start("secret");
		// With the app in the background, the push path itself must register and open the call
		// screen.
		VippieApplication.setApplicationForeground(false);
		Intent push = new Intent(FirebaseMessagingService.ACTION_RECEIVE).putExtra("key", "ic")
				.putExtra("cl", "bob").putExtra("cdn", "Bob").putExtra("ci", "replaces-1").putExtra("ct", "v");
		// The push intent goes straight to the messaging service's start command, as a delivery
		// would.
		Robolectric.buildService(MyFirebaseMessagingService.class, push).create().startCommand(0, 1);
		support.settle();

		assertTrue(sipManager.isStartedFromPushNotification());
		assertTrue(sipManager.isRegistered());
		Intent call = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(2, call.getIntExtra("EXTRA_CALL_TYPE", -1));
		assertEquals("bob", call.getStringExtra("EXTRA_CALL_USER"));
		// The host comes from the SIP server in the settings, because none of the push extras
		// carries one.
		assertEquals("sip.example.org", call.getStringExtra("EXTRA_CALL_HOST"));
		// The value sent as ci comes back under the push header extra.
		assertEquals("replaces-1", call.getStringExtra("calling.push.header"));
		assertTrue(call.getBooleanExtra("EXTRA_CALL_VIDEO", false));
	}

	@Test
	public void bootWithAutoStartSchedulesTheStart() throws Exception {
		SipManager sipManager = start("secret");
		VippieApplication.setApplicationForeground(false);
		// The account is marked as registered before, so the boot receiver schedules a start.
		VippieApplication.getSettings().setWasRegistered(true);
		Application app = RuntimeEnvironment.getApplication();
		new ServiceAutoStarter().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));

		ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
		ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
		// The clock never fires the alarm here. Its saved intent is broadcast by hand below.
		Intent start = shadowOf(alarm.operation).getSavedIntent();
		assertEquals("com.rinboo.sip.startDialer", start.getAction());
		app.sendBroadcast(start);
		support.settle();

		assertTrue(sipManager.isRegistered());
	}
}
