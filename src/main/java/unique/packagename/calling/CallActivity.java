/*
 * Places, answers and manages several SIP calls on one screen. An intent creates a SipCall and
 * adds it to mCalls, engine commands run on the service executor through execute, and broadcasts
 * from the SIP service come back through mReceiver. mCalls is the activity's own list, while the
 * CallFragment keeps the same calls keyed by id along with which one is active; showCall keeps the
 * two in step when a call's id changes. Every ended call passes once through onCallEnded, which
 * logs it, resumes another call if the active one ended, and closes the screen when none remain.
 */
package unique.packagename.calling;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.os.Bundle;
import android.view.WindowManager;

import com.jalvatra.calling.SipCall;
import com.jalvatra.calling.SipCallException;
import com.jalvatra.contacts.Contact;
import com.jalvatra.sip.SipFormattedUri;
import com.jalvatra.sip.SipUri;
import com.jalvatra.util.Log;

import org.webrtc.RendererCommon;

import java.util.ArrayList;
import java.util.List;

import unique.packagename.R;
import unique.packagename.VippieApplication;
import unique.packagename.VippieFragmentActivity;
import unique.packagename.events.EventsContract;
import unique.packagename.events.data.CallEventData;
import unique.packagename.messages.MessagesFragmentActivity;
import unique.packagename.notification.CallNotificationBuilder;
import unique.packagename.service.ServiceExecutorProvider;
import unique.packagename.service.ServiceRunnable;
import unique.packagename.service.SipService;
import unique.packagename.service.SipServiceCallbacks;
import unique.packagename.sip.ParkingSipCall;

/**
 * The call screen: places, answers and controls the calls through SipService and shows them in a
 * CallFragment; closes when the last call has ended.
 */
public class CallActivity extends VippieFragmentActivity implements ICallControllingEvents {

	/**
	 * Extras read by handleIntent: outgoing calls carry a whole uri under EXTRA_CALL_URI, while
	 * incoming and push calls rebuild it from the user, host, display name and external extras.
	 */
	public static final String EXTRA_CALL_ID = "EXTRA_CALL_ID";
	public static final String EXTRA_CALL_HOST = "EXTRA_CALL_HOST";
	public static final String EXTRA_CALL_EXTERNAL = "EXTRA_CALL_EXTERNAL";
	public static final String EXTRA_CALL_DISPLAYNAME = "EXTRA_CALL_DISPLAYNAME";
	public static final String EXTRA_CALL_NORMALIZEDNUMBER = "EXTRA_CALL_NORMALIZEDNUMBER";
	public static final String EXTRA_CALL_USER = "EXTRA_CALL_USER";
	public static final String EXTRA_CALL_TYPE = "EXTRA_CALL_TYPE";
	public static final String EXTRA_CALL_VIDEO = "EXTRA_CALL_VIDEO";
	public static final String EXTRA_CALL_URI = "EXTRA_CALL_URI";
	public static final String EXTRA_CALL_CONTACT = "contact";
	public static final String EXTRA_CALL_PUSH_HEADER = "calling.push.header";

	/** Call types: answered here, placed here, announced by a push and answered at the parking. */
	public static final int TYPE_INCOMING = 0;
	public static final int TYPE_OUTGOING = 1;
	public static final int TYPE_PUSH = 2;

	/**
	 * Calls in the order they were added; when the active call ends, onCallEnded resumes the first
	 * one left.
	 */
	private final List<SipCall> mCalls = new ArrayList<SipCall>();
	private CallFragment mFragment;
	private AudioManager mAudioManager;
	/**
	 * Set only while a call rings; stopRinging clears it, so a second stop does nothing.
	 */
	private Ringtone mRingtone;
	/**
	 * Current video scaling mode, flipped by onVideoScalingSwitch; it starts at aspect fit.
	 */
	private RendererCommon.ScalingType mScalingType = RendererCommon.ScalingType.SCALE_ASPECT_FIT;

	public static Class<? extends Activity> getClassInstance() {
		return CallActivity.class;
	}

	public static void makeOutgoingCall(Activity activity, SipFormattedUri uri, boolean video) {
		makeOutgoingCall(activity, uri, null, video);
	}

	/**
	 * contact may be null; uri and contact travel as parcelables, and handleIntent builds the
	 * SipCall from them.
	 */
	public static void makeOutgoingCall(Activity activity, SipFormattedUri uri, Contact contact, boolean video) {
		Intent intent = new Intent(activity, getClassInstance());
		intent.putExtra(EXTRA_CALL_TYPE, TYPE_OUTGOING);
		intent.putExtra(EXTRA_CALL_URI, uri);
		intent.putExtra(EXTRA_CALL_CONTACT, contact);
		intent.putExtra(EXTRA_CALL_VIDEO, video);
		activity.startActivity(intent);
	}

	/** A paid call: the number is reached through the gateway, without video. */
	public static void makeOutgoingSipToGsmCall(Activity activity, SipFormattedUri uri, Contact contact) {
		// setExternal changes the caller's own uri object before it is parcelled into the intent.
		uri.setExternal(true);
		makeOutgoingCall(activity, uri, contact, false);
	}

	/** A free call to another user of the service. */
	public static void makeOutgoingSipToSipCall(Activity activity, SipFormattedUri uri, Contact contact, boolean video) {
		uri.setExternal(false);
		makeOutgoingCall(activity, uri, contact, video);
	}

	private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Only calls already in mCalls are handled, so a broadcast for an unknown id is
			// dropped; showCall runs first so the call is filed under its current id before the
			// fragment is told by that id.
			SipCall call = findCall(intent.getIntExtra(SipServiceCallbacks.EXTRA_CALL_ID, SipCall.ID_UNKNOWN));
			if (call == null) {
				return;
			}
			showCall(call);
			String action = intent.getAction();
			if (SipServiceCallbacks.INTENT_CALLSTATE_CHANGED.equals(action)) {
				onCallState(call, intent.getIntExtra(SipServiceCallbacks.EXTRA_CALLSTATE, 0),
						intent.getIntExtra(SipServiceCallbacks.EXTRA_STATUS, 0));
			} else if (SipServiceCallbacks.INTENT_AUDIO_MEDIA_STATE_CHANGED.equals(action)) {
				// pjsua media status: 1 is active
				boolean active = intent.getIntExtra(SipServiceCallbacks.EXTRA_AUDIO_MEDIA_STATE, 0) == 1;
				mFragment.onCallsSessionChanged(active, call.getId(), call.isVideoLocalEnable());
			} else {
				// The only other registered action is the video media state change; the remote
				// video flag is stored on the call before the fragment redraws.
				boolean video = intent.getIntExtra(SipServiceCallbacks.EXTRA_IS_VIDEO_CALL_REQUESTED, 0) == 1;
				call.setVideoRemoteEnable(video);
				mFragment.onVideoSessionChanged(video, call.isVideoLocalEnable());
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Keeps the screen on and shows the call over the lock screen, so a call can be answered
		// without unlocking.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
				| WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
		setContentView(R.layout.call_activity);
		mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		IntentFilter filter = new IntentFilter(SipServiceCallbacks.INTENT_CALLSTATE_CHANGED);
		filter.addAction(SipServiceCallbacks.INTENT_AUDIO_MEDIA_STATE_CHANGED);
		filter.addAction(SipServiceCallbacks.INTENT_VIDEO_MEDIA_STATE_CHANGED);
		// Registered here and unregistered in onDestroy, so the receiver lives exactly as long as
		// the activity.
		registerReceiver(mReceiver, filter);
		handleIntent(getIntent());
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// A later intent is handled like the first one and may add another call to mCalls.
		handleIntent(intent);
	}

	/** The calls go on behind other screens; the screen closes when they end. */
	@Override
	public void onBackPressed() {
		moveTaskToBack(true);
	}

	@Override
	public void onDestroy() {
		unregisterReceiver(mReceiver);
		stopRinging();
		super.onDestroy();
	}

	private void handleIntent(Intent intent) {
		if (!intent.hasExtra(EXTRA_CALL_TYPE)) {
			// the call notification only brings the screen back
			if (mCalls.isEmpty()) {
				finish();
			}
			return;
		}
		// Builds the described call, shows it and, for an outgoing call, holds the active call and
		// asks the engine to dial.
		int type = intent.getIntExtra(EXTRA_CALL_TYPE, TYPE_OUTGOING);
		boolean video = intent.getBooleanExtra(EXTRA_CALL_VIDEO, false);
		Contact contact = intent.getParcelableExtra(EXTRA_CALL_CONTACT);
		final SipCall call;
		if (type == TYPE_OUTGOING) {
			// An outgoing call is built without an id argument; its id may change once make()
			// runs, which showCall handles.
			call = new SipCall((SipUri) intent.getParcelableExtra(EXTRA_CALL_URI), contact, type, video);
		} else {
			SipUri uri = new SipUri(intent.getStringExtra(EXTRA_CALL_USER), intent.getStringExtra(EXTRA_CALL_HOST),
					intent.getStringExtra(EXTRA_CALL_DISPLAYNAME), "");
			uri.setExternal(intent.getBooleanExtra(EXTRA_CALL_EXTERNAL, false));
			if (type == TYPE_PUSH) {
				// The push header extra goes to the ParkingSipCall; no engine id is passed for
				// this type.
				call = new ParkingSipCall(uri, contact, type, intent.getStringExtra(EXTRA_CALL_PUSH_HEADER), video);
			} else {
				call = new SipCall(intent.getIntExtra(EXTRA_CALL_ID, SipCall.ID_UNKNOWN), uri, contact, type, video);
			}
			// Only the first call rings; an incoming call arriving while another is listed stays
			// silent.
			if (mCalls.isEmpty()) {
				startRinging();
			}
		}
		// Read before the new call is added, so it is the call that was active until now, or null
		// while there is no fragment.
		final SipCall held = getActiveCall();
		mCalls.add(call);
		if (mFragment == null) {
			// the first call is shown once the fragment's views exist
			mFragment = CallFragment.newInstance(call);
			getSupportFragmentManager().beginTransaction().add(R.id.call_fragment_container, mFragment).commit();
		} else {
			mFragment.onCallAdded(call);
		}
		// An incoming call does not take over the active call here; onCallAccept does that when it
		// is answered.
		if (type == TYPE_OUTGOING) {
			if (held != null) {
				setHold(held, true);
				mFragment.setActiveCall(call.getId());
			}
			// make() runs on the service thread; if the call still has a negative id afterwards,
			// execute's follow-up treats it as ended.
			execute(call, new ServiceRunnable() {
				@Override
				public void run(SipService service) {
					try {
						call.make(service);
					} catch (SipCallException e) {
						Log.e("CallActivity make", e);
					}
				}
			});
		}
	}

	/**
	 * Linear search by each call's current id; null when no listed call has it.
	 */
	private SipCall findCall(int id) {
		for (SipCall call : mCalls) {
			if (call.getId() == id) {
				return call;
			}
		}
		return null;
	}

	/** Runs the action on the SIP service's thread, then shows the call as it is afterwards. */
	private void execute(final SipCall call, final ServiceRunnable action) {
		// The action runs on the executor's thread; the follow-up is posted to the UI thread,
		// where the fragment is touched.
		ServiceExecutorProvider.getServiceExecutor().execute(new ServiceRunnable() {
			@Override
			public void run(SipService service) {
				action.run(service);
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						showCall(call);
						// && binds tighter than ||: the call ends if it reports ended, or if it is
						// outgoing and still has a negative id. onCallEnded ignores a call already
						// removed, so a second report changes nothing.
						if (call.isEnded() || call.getId() < 0 && call.isOutgoingCall()) {
							onCallEnded(call);
						}
					}
				});
			}
		});
	}

	/** Files the call under its id once the engine gave it one (or another one). */
	private void showCall(SipCall call) {
		// Acts when the fragment has no entry for the call under its current id, for example a
		// call stored under an old key that now reports id 7. The entry is removed by value and
		// re-put under 7. If the call was active, the active id moves to 7 too. active must be
		// read before the removal, because getActiveCall looks up the old id.
		if (mCalls.contains(call) && mFragment.getCallsMap().get(call.getId()) != call) {
			boolean active = mFragment.getActiveCall() == call;
			mFragment.getCallsMap().values().remove(call);
			mFragment.getCallsMap().put(call.getId(), call);
			if (active) {
				mFragment.setActiveCall(call.getId());
			}
		}
	}

	private void onCallState(SipCall call, int state, int status) {
		call.setLastStatus(status);
		mFragment.onCallStateChanged(call.getId(), state);
		// The ringtone stops as soon as the call's isRinging is false.
		if (!call.isRinging()) {
			stopRinging();
		}
		if (call.isEnded()) {
			onCallEnded(call);
		}
	}

	private void onCallEnded(SipCall call) {
		// remove returns false for a call already handled, so a call reported ended by both the
		// receiver and execute is logged and removed only once.
		if (!mCalls.remove(call)) {
			return;
		}
		stopRinging();
		storeCallEvent(call);
		if (mCalls.isEmpty()) {
			// an ended call takes the call notification away
			new CallNotificationBuilder().show(this, call);
			finish();
			return;
		}
		// If the ended call was active, the oldest remaining call is taken off hold and made
		// active; otherwise the active call stays as it is.
		if (mFragment.getActiveCall() == call) {
			SipCall next = mCalls.get(0);
			setHold(next, false);
			mFragment.setActiveCall(next.getId());
		}
		// The fragment keeps the ended call until here, which is why the active check above can
		// still find it.
		mFragment.onCallRemoved(call);
	}

	/** The call goes into the call log: a call never answered is missed (incoming) or failed (refused). */
	private void storeCallEvent(SipCall call) {
		int direction;
		if (call.isIncomingCall()) {
			// An incoming call counts as answered only if it was ever confirmed. An outgoing one
			// counts as failed whenever its last error is positive, even if it was confirmed.
			direction = call.hasBeenConfimed() ? EventsContract.DIRECTION_INCOMING : EventsContract.DIRECTION_MISSED;
		} else {
			direction = call.getLastError() > 0 ? EventsContract.DIRECTION_FAILED : EventsContract.DIRECTION_OUTGOING;
		}
		CallEventData data = new CallEventData();
		data.setType(EventsContract.TYPE_CALL, 0);
		data.setNumber(call.getUri().getUser());
		data.setDisplayName(call.getUri().getDisplayName());
		data.setDirection(direction);
		// An answered call is dated by its confirm time, an unanswered one by the moment it is
		// logged.
		data.setTimestamp(call.hasBeenConfimed() ? call.getConfirmTime() : System.currentTimeMillis());
		data.setIsNew(direction == EventsContract.DIRECTION_MISSED);
		// Only missed calls are marked new. The pay flag is 1 for gateway (external) numbers, and
		// data1 holds the call duration as text.
		data.setData("pay", call.getUri().isExternal() ? "1" : "0");
		data.setData("data1", Integer.toString(call.getCallDuration()));
		data.save(this);
	}

	private void setHold(final SipCall call, final boolean hold) {
		// Hold and resume go through execute, so the fragment is refreshed afterwards and a
		// failure only reaches the log.
		execute(call, new ServiceRunnable() {
			@Override
			public void run(SipService service) {
				try {
					call.setHold(service, hold);
				} catch (SipCallException e) {
					Log.e("CallActivity hold", e);
				}
			}
		});
	}

	private SipCall getActiveCall() {
		// Null before the first fragment exists, or when the fragment's active id has no entry.
		return mFragment == null ? null : (SipCall) mFragment.getActiveCall();
	}

	/**
	 * The first listed call that is not the active one; null with one call or none. With three
	 * calls, only the oldest non-active one is ever chosen.
	 */
	private SipCall getOtherCall() {
		for (SipCall call : mCalls) {
			if (call != getActiveCall()) {
				return call;
			}
		}
		return null;
	}

	private void startRinging() {
		// The ringtone comes from the app settings; getRingtone may return null, and then nothing
		// plays.
		mRingtone = RingtoneManager.getRingtone(this, VippieApplication.getSettings().getRingtoneUri());
		if (mRingtone != null) {
			mRingtone.play();
		}
	}

	private void stopRinging() {
		if (mRingtone != null) {
			mRingtone.stop();
			mRingtone = null;
		}
	}

	@Override
	public boolean isMicrophoneMute() {
		// Reads the system-wide microphone mute state, not a per-call one.
		return mAudioManager.isMicrophoneMute();
	}

	@Override
	public void setMicrophoneMute(boolean mute) {
		mAudioManager.setMicrophoneMute(mute);
	}

	@Override
	public void onCameraSwitch() {
		// the SIP engine offers no camera control
	}

	/** Opens the app's main screen, whose dialer places the next call on this screen. */
	@Override
	public void addCall() {
		startActivity(getPackageManager().getLaunchIntentForPackage(getPackageName()));
	}

	@Override
	public void mergeCalls() {
		// Iterates over a copy of mCalls; each call is taken off hold and then joined to the
		// conference by its current id, in one executor task per call.
		for (final SipCall call : new ArrayList<SipCall>(mCalls)) {
			execute(call, new ServiceRunnable() {
				@Override
				public void run(SipService service) {
					try {
						call.setHold(service, false);
					} catch (SipCallException e) {
						Log.e("CallActivity merge", e);
					}
					service.addToConference(call.getId());
				}
			});
		}
	}

	@Override
	public boolean onCallInitHold() {
		SipCall call = getActiveCall();
		if (call == null) {
			return false;
		}
		// Toggles hold on the active call and returns the state asked for, before the engine
		// confirms it; returns false when there is no active call.
		boolean hold = !call.isLocalHeld();
		setHold(call, hold);
		return hold;
	}

	@Override
	public void changeSpeaker() {
		// The value given to the fragment is read back from AudioManager after the toggle, not
		// assumed.
		mAudioManager.setSpeakerphoneOn(!mAudioManager.isSpeakerphoneOn());
		mFragment.onSpeakerChanged(mAudioManager.isSpeakerphoneOn());
	}

	@Override
	public void onCallHangUp(int callId) {
		final SipCall call = findCall(callId);
		if (call == null) {
			return;
		}
		stopRinging();
		// Checked now, before end() is queued.
		boolean placed = call.getId() >= 0;
		execute(call, new ServiceRunnable() {
			@Override
			public void run(SipService service) {
				call.end(service);
			}
		});
		if (!placed) {
			// the engine has no call to end yet (a push call not answered); end() drops its timer
			onCallEnded(call);
		}
	}

	@Override
	public void onCallAccept(int callId, final boolean isVideoCall) {
		final SipCall call = findCall(callId);
		if (call == null) {
			return;
		}
		stopRinging();
		// Answering a second call holds the call that was active and makes the answered one active
		// before accept() is queued.
		SipCall active = getActiveCall();
		if (active != null && active != call) {
			setHold(active, true);
			mFragment.setActiveCall(call.getId());
		}
		execute(call, new ServiceRunnable() {
			@Override
			public void run(SipService service) {
				call.accept(service, isVideoCall);
			}
		});
	}

	@Override
	public void onCallHangUpAndChangeActive(int callId) {
		// Same as a hang-up; onCallEnded already picks the next active call.
		onCallHangUp(callId);
	}

	@Override
	public void sendDTMF(final String tones) {
		// Tones go to the active call only; without one they are dropped.
		final SipCall call = getActiveCall();
		if (call == null) {
			return;
		}
		execute(call, new ServiceRunnable() {
			@Override
			public void run(SipService service) {
				try {
					call.sendDTMF(tones, service);
				} catch (SipCallException e) {
					Log.e("CallActivity DTMF", e);
				}
			}
		});
	}

	/** Hands call callId over to the other call's party. */
	@Override
	public void initTransferring(int callId) {
		final SipCall call = findCall(callId);
		final SipCall other = getOtherCall();
		// Needs a second call: with a single call, getOtherCall is null and nothing is
		// transferred.
		if (call == null || other == null || other == call) {
			return;
		}
		execute(call, new ServiceRunnable() {
			@Override
			public void run(SipService service) {
				call.transfer(service, other);
			}
		});
	}

	@Override
	public boolean isSpeakerOn() {
		return mAudioManager.isSpeakerphoneOn();
	}

	@Override
	public void switchCall() {
		// With two calls this swaps them: the active one is held, the other is resumed and made
		// active.
		SipCall active = getActiveCall();
		SipCall other = getOtherCall();
		if (other == null) {
			return;
		}
		if (active != null) {
			setHold(active, true);
		}
		setHold(other, false);
		mFragment.setActiveCall(other.getId());
	}

	@Override
	public void onChatEnter(SipUri sipCallFrom, Contact contact) {
		// Opens a conversation with the caller; CallGroupChatActivity opens the group's
		// conversation instead.
		startActivity(MessagesFragmentActivity.newInstance(this, sipCallFrom, contact));
	}

	@Override
	public void initEnableVideo(boolean isVideoEnable) {
		final SipCall call = getActiveCall();
		if (call == null) {
			return;
		}
		// The local video flag is set on the UI thread before the reinvite is queued, so it is
		// already set when the reinvite runs.
		call.setVideoLocalEnable(isVideoEnable);
		execute(call, new ServiceRunnable() {
			@Override
			public void run(SipService service) {
				try {
					call.reinvite(service);
				} catch (SipCallException e) {
					Log.e("CallActivity video", e);
				}
			}
		});
	}

	@Override
	public RendererCommon.ScalingType onVideoScalingSwitch() {
		// Flips between aspect fit and aspect fill and returns the new mode.
		mScalingType = mScalingType == RendererCommon.ScalingType.SCALE_ASPECT_FIT
				? RendererCommon.ScalingType.SCALE_ASPECT_FILL : RendererCommon.ScalingType.SCALE_ASPECT_FIT;
		return mScalingType;
	}

	@Override
	public void onCaptureFormatChange(int width, int height, int framerate) {
		// the SIP engine offers no camera control
	}
}
