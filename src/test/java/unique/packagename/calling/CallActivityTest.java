/*
 * Drives CallActivity under Robolectric on top of SipTestSupport, with PJSIPWrapper queried for
 * each call's state as a text description. setUp registers the app and records the status of every
 * CALLSTATE_CHANGED broadcast. support.settle() follows each step whose effects are handled away
 * from the test thread. The tests cover four cases: an outgoing paid call with its rate, timer,
 * in-call controls, hang-up and call log entry; an incoming video call accepted with video; a
 * rejected incoming call; and a call announced by push and answered at a parking extension.
 */
package unique.packagename.calling;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.google.firebase.messaging.RemoteMessage;
import com.jalvatra.pjsipwrapper.PJSIPWrapper;
import com.jalvatra.sip.SipUri;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import replacement.CallEndpoints;
import replacement.ProviderServer;
import unique.packagename.R;
import unique.packagename.VippieApplication;
import unique.packagename.events.EventsContract;
import unique.packagename.service.SipServiceBinder;
import unique.packagename.service.cloud.MyFirebaseMessagingService;
import unique.packagename.sip.SipTestSupport;

@RunWith(RobolectricTestRunner.class)
public class CallActivityTest {

	private SipTestSupport support;
	/**
	 * Filled by the receiver registered in setUp in arrival order, so the last entry is the latest
	 * call state. A value of -1 marks a broadcast without EXTRA_STATUS.
	 */
	private final List<Integer> statuses = new ArrayList<Integer>();

	@Before
	public void setUp() throws Exception {
		support = new SipTestSupport("secret");
		// Registration is followed by settle, so each test starts only after that work has run.
		VippieApplication.register();
		support.settle();
		RuntimeEnvironment.getApplication().registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				statuses.add(intent.getIntExtra("EXTRA_STATUS", -1));
			}
		}, new IntentFilter("com.rinboo.sip.CALLSTATE_CHANGED"));
	}

	@After
	public void tearDown() throws Exception {
		support.tearDown();
	}

	private CallActivity open(Intent intent) {
		return Robolectric.buildActivity(CallActivity.class, intent).setup().get();
	}

	private static String text(Activity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	private static void click(Activity screen, int id) {
		screen.findViewById(id).performClick();
	}

	/**
	 * Binding the SIP service yields its SipServiceBinder, whose handler's looper is where SIP
	 * work is queued. The paid-call test pauses it to see the screen before that work runs.
	 */
	private Looper sipLooper() {
		return ((SipServiceBinder) support.sipService().onBind(new Intent())).getHandler().getLooper();
	}

	/**
	 * The active call id is held by the CallFragment in call_fragment_container, not by the
	 * activity.
	 */
	private static int activeCallId(CallActivity screen) {
		return ((CallFragment) screen.getSupportFragmentManager().findFragmentById(R.id.call_fragment_container))
				.getActiveCallId();
	}

	@Test
	public void paidCallShowsRateAndTimerTakesControlsAndEndsInTheCallLog() throws Exception {
		CallEndpoints.register(support.server);
		// The rate is keyed by the prefix 4420, and the dialled 442071234567 starts with it. The
		// screen later shows this rate's first price, 0.02, with its country.
		support.server.rates.put("4420", new ProviderServer.Rate("United Kingdom", "0.02", "0.05"));
		Activity dialer = Robolectric.buildActivity(Activity.class).setup().get();
		CallActivity.makeOutgoingSipToGsmCall(dialer, new SipUri("442071234567").buildFormattedUri(), null);
		Looper sip = sipLooper();
		// The SIP looper is paused before the screen opens, which holds the call at its start.
		// This lets the initial Calling… label and the +44 formatted number be checked before any
		// SIP progress changes them.
		shadowOf(sip).pause();
		CallActivity screen = open(shadowOf(dialer).getNextStartedActivity());
		assertEquals("+442071234567", text(screen, R.id.active_call_uri));
		assertEquals("Calling…", text(screen, R.id.active_call_time));
		shadowOf(sip).unPause();
		support.settle();
		View rate = screen.findViewById(R.id.active_call_rate);
		// The rate label appears only later. The loop polls up to 100 x 50 ms and idles the main
		// looper each round so that UI updates posted from elsewhere run.
		for (int i = 0; i < 100 && rate.getVisibility() != View.VISIBLE; i++) {
			Thread.sleep(50);
			ShadowLooper.idleMainLooper();
		}
		assertEquals("0.02 USD /min - United Kingdom", text(screen, R.id.active_call_rate));
		int id = activeCallId(screen);
		// The dialled number is placed as the SIP user int442071234567, which is the number with
		// an int prefix.
		assertTrue(PJSIPWrapper.getCallInfo(id).startsWith("sip:int442071234567@"));
		// Once the call is up, the time label changes from Calling… to two two-digit groups
		// separated by a colon.
		assertTrue(text(screen, R.id.active_call_time).matches("\\d\\d:\\d\\d"));

		AudioManager audio = (AudioManager) screen.getSystemService(Context.AUDIO_SERVICE);
		// Each control is clicked once, and a single settle afterwards lets all their effects
		// reach the audio manager and the SIP layer before the checks.
		click(screen, R.id.active_call_toggle_mic);
		click(screen, R.id.active_call_toggle_speaker);
		click(screen, R.id.active_call_toggle_hold);
		click(screen, R.id.active_call_dialpad);
		// Keys pressed on the opened dialpad are sent as DTMF in order, so 5 then # reads as
		// dtmf=5#.
		click(screen, R.id.dialpad_btn_5);
		click(screen, R.id.dialpad_btn_pound);
		support.settle();
		assertTrue(audio.isMicrophoneMute());
		assertTrue(audio.isSpeakerphoneOn());
		assertTrue(screen.findViewById(R.id.active_call_toggle_hold).isSelected());
		assertTrue(PJSIPWrapper.getCallInfo(id).contains("hold=true"));
		assertTrue(PJSIPWrapper.getCallInfo(id).contains("dtmf=5#"));

		click(screen, R.id.active_main_call_end);
		support.settle();
		// An empty info string means PJSIPWrapper no longer has a call under this id.
		assertEquals("", PJSIPWrapper.getCallInfo(id));
		assertTrue(screen.isFinishing());
		Cursor log = screen.getContentResolver().query(EventsContract.Call.CONTENT_URI, null, null, null, null);
		assertTrue(log.moveToFirst());
		// The log keeps the number as dialled, without the + shown on screen.
		assertEquals("442071234567", log.getString(log.getColumnIndex("number")));
		assertEquals(EventsContract.DIRECTION_OUTGOING, log.getInt(log.getColumnIndex("direction")));
		log.close();
	}

	@Test
	public void incomingVideoCallRingsAndAcceptWithVideoConnectsWithTheVideoControls() {
		// The second argument asks for a video call. The returned id is the one later passed to
		// getCallInfo.
		int id = PJSIPWrapper.incomingCall("\"Bob\" <sip:bob@sip.example.org>", true);
		support.settle();
		// The incoming call starts CallActivity from the application, so its intent is taken from
		// the application's shadow rather than from an activity.
		CallActivity screen = open(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

		assertEquals("Incoming call", text(screen, R.id.active_call_time));
		assertEquals(View.VISIBLE, screen.findViewById(R.id.active_main_accept_call).getVisibility());
		// While ringing, the in-call panel is INVISIBLE, which keeps its layout space, and the
		// accept button is shown. After answering, the accept button becomes GONE and the panel
		// VISIBLE.
		assertEquals(View.INVISIBLE, screen.findViewById(R.id.active_call_operations_panel).getVisibility());

		click(screen, R.id.active_main_accept_video);
		support.settle();
		// Accepting with video must leave the call reported with video=true in the state text
		// given here.
		assertTrue(PJSIPWrapper.getCallInfo(id).contains("state=5 video=true"));
		assertEquals(View.GONE, screen.findViewById(R.id.active_main_accept_call).getVisibility());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.active_call_operations_panel).getVisibility());
		assertFalse(screen.isFinishing());
		View video = screen.findViewById(R.id.active_call_toggle_video);
		assertTrue(video.isEnabled());
		assertTrue(video.isSelected());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.video_full_screen).getVisibility());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.video_change_camera).getVisibility());
	}

	@Test
	public void rejectedIncomingCallSendsBusyAndIsMissed() {
		PJSIPWrapper.incomingCall("sip:bob@sip.example.org", false);
		support.settle();
		CallActivity screen = open(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

		click(screen, R.id.active_main_call_end);
		support.settle();
		// 486 is SIP's Busy Here status, and the most recent call-state broadcast must carry it.
		assertEquals(486, (int) statuses.get(statuses.size() - 1));
		assertTrue(screen.isFinishing());
		Cursor log = screen.getContentResolver().query(EventsContract.Call.CONTENT_URI, null, null, null, null);
		assertTrue(log.moveToFirst());
		// A ringing call that is rejected is logged as missed, not as incoming.
		assertEquals(EventsContract.DIRECTION_MISSED, log.getInt(log.getColumnIndex("direction")));
		log.close();
	}

	@Test
	public void pushCallIsAnsweredAtTheParkingWithReplaces() {
		// cdn and cl end up as the two lines Bob and bob on the call screen, and ci becomes the
		// replaces value of the call placed on answering.
		Bundle push = new Bundle();
		push.putString("key", "ic");
		push.putString("cl", "bob");
		push.putString("cdn", "Bob");
		push.putString("ci", "abc123;to-tag=1;from-tag=2");
		// The push is fed straight into the messaging service's onMessageReceived, as the
		// messaging library would deliver it.
		Robolectric.buildService(MyFirebaseMessagingService.class).create().get().onMessageReceived(new RemoteMessage(push));
		support.settle();
		CallActivity screen = open(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
		assertEquals("Bob\nbob", text(screen, R.id.active_call_uri));

		click(screen, R.id.active_main_accept_call);
		support.settle();
		String call = PJSIPWrapper.getCallInfo(activeCallId(screen));
		// Answering dials the parking address 9999 and carries the push's ci string whole as
		// replaces.
		assertTrue(call, call.contains("<sip:9999@sip.example.org>"));
		assertTrue(call, call.contains("replaces=abc123;to-tag=1;from-tag=2"));
		assertFalse(screen.findViewById(R.id.active_call_toggle_video).isSelected());
	}
}
