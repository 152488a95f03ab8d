/*
 * Drives calls, messages and presence through the SIP layer under Robolectric, with SipTestSupport
 * playing the system and the server. Each test starts from a registered account. setUp registers
 * and settles, and only then fetches the service, because settling is what starts it. Call-state
 * broadcasts are collected into callStates, so a test can check the states seen after each settle.
 * tearDown closes the manager and stops the server, so the next test begins from fresh singletons.
 */
package unique.packagename.sip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;

import com.jalvatra.calling.SipCall;
import com.jalvatra.pjsipwrapper.PJSIPWrapper;
import com.jalvatra.sip.SipUri;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import unique.packagename.VippieApplication;
import unique.packagename.events.EventsContract;
import unique.packagename.events.data.EventData;
import unique.packagename.events.factory.EventFactoryProvider;
import unique.packagename.service.ServiceExecutor;
import unique.packagename.service.ServiceRunnable;
import unique.packagename.service.SipService;
import unique.packagename.service.SipServiceBinder;
import unique.packagename.service.pjsip.PJSIPException;
import unique.packagename.service.pjsip.PJSIPManager;

@RunWith(RobolectricTestRunner.class)
public class SipCallsTest {

	private SipTestSupport support;
	private SipService service;
	private final List<Integer> callStates = new ArrayList<Integer>();

	@Before
	public void setUp() throws Exception {
		// "secret" matches the password the support gives alice on the server, so registration
		// succeeds.
		support = new SipTestSupport("secret");
		VippieApplication.register();
		support.settle();
		service = support.sipService();
		RuntimeEnvironment.getApplication().registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// A broadcast without the extra is recorded as -1, so it still shows up in the
				// list.
				callStates.add(intent.getIntExtra("EXTRA_CALLSTATE", -1));
			}
		}, new IntentFilter("com.rinboo.sip.CALLSTATE_CHANGED"));
	}

	@After
	public void tearDown() throws Exception {
		support.tearDown();
	}

	@Test
	public void outgoingCallReachesTheEngineAndHangsUp() throws Exception {
		SipUri number = new SipUri("4860012345", "", "+4860012345", "");
		number.setExternal(true);
		SipCall call = new SipCall(number.buildFormattedUri(), null, 1, false);

		int id = call.make(service);
		support.settle();
		// The engine is expected to get the number with int before the user part. The space after
		// the port keeps a longer port from matching.
		assertTrue(PJSIPWrapper.getCallInfo(id).startsWith("sip:int4860012345@sip.example.org:5060 "));
		assertTrue(callStates.contains(5));

		call.end(service);
		support.settle();
		// After hanging up, the engine has no info for the id.
		assertEquals("", PJSIPWrapper.getCallInfo(id));
		assertTrue(call.isEnded());
		// The last broadcast state must be 6, not merely a state seen at some point.
		assertEquals(6, (int) callStates.get(callStates.size() - 1));
	}

	@Test
	public void incomingCallStartsTheCallScreen() {
		// true asks for video, and the settle delivers the engine callback that opens the call
		// screen.
		int id = PJSIPWrapper.incomingCall("\"Bob\" <sip:int4860012345@sip.example.org>", true);
		support.settle();

		Intent call = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(id, call.getIntExtra("EXTRA_CALL_ID", -1));
		assertEquals(0, call.getIntExtra("EXTRA_CALL_TYPE", -1));
		assertEquals("int4860012345", call.getStringExtra("EXTRA_CALL_USER"));
		assertEquals("Bob", call.getStringExtra("EXTRA_CALL_DISPLAYNAME"));
		// The normalised number drops int from the user and adds a plus.
		assertEquals("+4860012345", call.getStringExtra("EXTRA_CALL_NORMALIZEDNUMBER"));
		// The external flag is stored as a Serializable Boolean, so it is read with
		// getSerializableExtra rather than getBooleanExtra.
		assertTrue((Boolean) call.getSerializableExtra("EXTRA_CALL_EXTERNAL"));
		assertTrue(call.getBooleanExtra("EXTRA_CALL_VIDEO", false));
	}

	@Test
	public void messageReachesTheEngineAndItsStatusComesBack() {
		Context app = RuntimeEnvironment.getApplication();
		EventData message = EventFactoryProvider.getFactoryByType(EventsContract.TYPE_MESSAGE, 0).newData();
		message.setNumber("bob");
		message.setConfId("conf-1");
		message.setData("data1", "Hello Bob");
		message.setDirection(2);
		message.setTimestamp(1000);
		// The row is saved before sending because the status that comes back is found by its
		// conf_id.
		message.save(app);
		VippieApplication.getSipManager().getMessagesManager().sendMessage(message);
		support.settle();

		List<PJSIPWrapper.Request> sent = PJSIPWrapper.getSentRequests();
		PJSIPWrapper.Request request = sent.get(sent.size() - 1);
		assertEquals("MESSAGE", request.method);
		assertTrue(request.to.startsWith("sip:bob@sip.example.org"));
		assertTrue(request.body.contains("Hello Bob"));
		Cursor cursor = app.getContentResolver().query(EventsContract.DataColumns.CONTENT_URI, new String[] { "state" },
				"conf_id=?", new String[] { "conf-1" }, null);
		assertTrue(cursor.moveToFirst());
		// The engine's delivery status must have been written back to the saved row.
		assertEquals(EventsContract.STATE_SENT, cursor.getInt(0));
		cursor.close();
	}

	@Test
	public void presenceListSubscriptionNamesTheList() {
		assertEquals(0, PJSIPManager.rlmiSubscribeToList("sip:buddies@sip.example.org"));
	}

	@Test
	public void executorBindsAgainWhenTheServiceWasNotRunning() {
		Application app = RuntimeEnvironment.getApplication();
		ComponentName name = new ComponentName(app, SipService.class);
		SipServiceBinder binder = (SipServiceBinder) service.onBind(null);
		// The first binding hands out a binder with no service but the real handler, so the
		// executor gets no service and must bind again.
		shadowOf(app).setComponentNameAndServiceForBindService(name, new SipServiceBinder(null, binder.getHandler()));
		final List<SipService> ran = new ArrayList<SipService>();
		ServiceRunnable runnable = new ServiceRunnable() {
			@Override
			public void run(SipService sipService) {
				ran.add(sipService);
			}
		};
		ServiceExecutor executor = new ServiceExecutor(app);
		executor.execute(runnable);
		support.settle();
		shadowOf(app).setComponentNameAndServiceForBindService(name, binder);
		executor.execute(runnable);
		support.settle();
		// The first runnable is not dropped: it runs once the later binding succeeds, so the
		// service appears twice.
		assertEquals(Arrays.asList(service, service), ran);
	}

	@Test(expected = PJSIPException.class)
	public void failedEngineStatusRaises() {
		// No call with this id was made, so the engine returns a failed status, which must surface
		// as a PJSIPException.
		PJSIPManager.releaseCall(12345);
	}
}
