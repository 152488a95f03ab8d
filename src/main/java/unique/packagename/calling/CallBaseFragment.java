/*
 * Keeps the screen's calls in an insertion-ordered map keyed by engine id, plus the id of the
 * active call. After every change it asks the subclass to redraw through onCallsMapChanged.
 * CallActivity re-keys entries directly through getCallsMap when an id changes. Helpers fill in a
 * call's name, avatar and status views.
 */
package unique.packagename.calling;

import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.widget.Chronometer;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalvatra.sip.ISipCall;
import com.jalvatra.sip.SipUri;

import java.util.LinkedHashMap;
import java.util.Map;

import unique.packagename.R;

/**
 * The calls a call screen shows, by id, and which of them is the active one; subclasses draw them.
 */
public abstract class CallBaseFragment extends Fragment {

	private final Map<Integer, ISipCall> mCalls = new LinkedHashMap<Integer, ISipCall>();
	/**
	 * -1 until a call is added or made active; getActiveCall is null while no call is stored under
	 * this id.
	 */
	private int mActiveCallId = -1;

	public Map<Integer, ISipCall> getCallsMap() {
		return mCalls;
	}

	public ISipCall getActiveCall() {
		return mCalls.get(mActiveCallId);
	}

	public int getActiveCallId() {
		return mActiveCallId;
	}

	/** A new call becomes the active one unless another call is still up. */
	public void onCallAdded(ISipCall call) {
		mCalls.put(call.getId(), call);
		ISipCall active = getActiveCall();
		// A call added while another live call is active stays in the background; it takes over
		// only when there is no active call or the active one has ended.
		if (active == null || active.isEnded()) {
			mActiveCallId = call.getId();
		}
		onCallsMapChanged();
	}

	public void setActiveCall(int callId) {
		mActiveCallId = callId;
		onCallsMapChanged();
	}

	public void onCallRemoved(ISipCall call) {
		mCalls.remove(call.getId());
		onCallsMapChanged();
	}

	public abstract void onCallsMapChanged();

	public abstract void onCallStateChanged(int id, int state);

	/** The media of call id became active (confirmed) or went away. */
	public void onCallsSessionChanged(boolean confirmed, int id, boolean video) {
	}

	public abstract void onVideoSessionChanged(boolean hasVideo, boolean previewEnabled);

	public abstract void onSpeakerChanged(boolean isSpeakerOn);

	/**
	 * The contact's name, else the name the far end sent, else its number; withNumber adds the
	 * number below a name.
	 */
	protected void updateDisplayName(ISipCall call, TextView view, boolean withNumber) {
		SipUri uri = call.getUri();
		// Gateway (external) numbers show the normalized number, others the SIP user. Example:
		// with no contact, far-end name X, number 123 and withNumber true, the view shows X with
		// 123 below it. A name equal to the number shows the number only once.
		String number = uri.isExternal() ? uri.getNormalizedNumber() : uri.getUser();
		String name = call.getContact() != null ? call.getContact().getDisplayName() : null;
		if (TextUtils.isEmpty(name)) {
			name = uri.getDisplayName();
		}
		if (TextUtils.isEmpty(name) || name.equals(number)) {
			view.setText(number);
		} else {
			view.setText(withNumber ? name + "\n" + number : name);
		}
	}

	protected void updateAvatar(ISipCall call, ImageView view) {
		view.setImageResource(R.drawable.call_avatar);
	}

	/** The call's state in words until it is answered, then its running time. */
	protected void updateCallStatus(ISipCall call, Chronometer view) {
		if (call.isConfirmed()) {
			// Backdating the base by the duration makes the chronometer count from the call's
			// start; for example, 65 s shows 01:05.
			view.setBase(SystemClock.elapsedRealtime() - call.getCallDuration() * 1000L);
			view.start();
			return;
		}
		view.stop();
		int text;
		// Ended is checked first, so an ended call never shows a ringing or incoming text.
		if (call.isEnded()) {
			text = R.string.call_state_ended;
		} else if (call.getState() == 4) {
			text = R.string.call_state_connecting;
		} else if (call.isIncomingCall()) {
			text = R.string.call_state_incoming;
		} else {
			text = call.isRinging() ? R.string.call_state_ringing : R.string.call_state_calling;
		}
		view.setText(text);
	}
}
