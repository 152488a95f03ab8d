/*
 * Models an incoming call that is never dialed directly and is answered by dialing out instead.
 * Construction puts the call in state 3 and arms a one-shot timer. If accept is not called before
 * the timer fires, the timer task ends the call on the service executor. accept cancels the timer
 * and rewrites the caller's URI to user "9999" on the same host. It then either places the call at
 * once or, when the service or its account is not yet available, leaves a SIP manager listener
 * that places the call once accounts are reported. The Replaces header given at construction goes
 * with every outgoing attempt and survives parceling.
 */
package unique.packagename.sip;

import android.os.Parcel;
import android.os.Parcelable;

import com.jalvatra.calling.SipCall;
import com.jalvatra.contacts.Contact;
import com.jalvatra.sip.ISipManager;
import com.jalvatra.sip.SipUri;
import com.jalvatra.util.Log;

import java.util.Timer;
import java.util.TimerTask;

import unique.packagename.VippieApplication;
import unique.packagename.service.ServiceExecutorProvider;
import unique.packagename.service.ServiceRunnable;
import unique.packagename.service.SipService;

/**
 * An incoming call that is answered by placing a new call to user "9999" on the caller's host,
 * carrying the stored Replaces header. If it is not accepted within ANSWER_TIMEOUT_VALUE, it ends
 * itself.
 */
public class ParkingSipCall extends SipCall {

	/**
	 * Runs on the Timer's own thread, so it only posts the end request to the service executor,
	 * which supplies the SipService that end needs.
	 */
	class AnswerTimeoutTimerTask extends TimerTask {
		@Override
		public void run() {
			ServiceExecutorProvider.getServiceExecutor().execute(new ServiceRunnable() {

				@Override
				public void run(SipService service) {
					end(service);
				}
			});
		}
	}

	/**
	 * Delay in milliseconds passed to Timer.schedule, so 30000 means the call ends itself 30
	 * seconds after construction unless it is accepted first.
	 */
	private static final int ANSWER_TIMEOUT_VALUE = 30000;
	private String mReplacesHeader;
	private ISipManager.SipManagerListener mlistener;
	private Timer mAnswerTimeoutTimer;

	public ParkingSipCall(SipUri uri, Contact contact, int direction,
			String replacesHeader, boolean video) {
		super(uri, contact, direction, video);
		this.mReplacesHeader = replacesHeader;
		setState(3);
		// Armed from this constructor only; instances rebuilt from a Parcel get no timer.
		scheduleAnswerTimeoutTimer();
	}

	private void scheduleAnswerTimeoutTimer() {
		// Each new Timer starts its own background thread, which cancelAnswerTimeoutTimer stops.
		mAnswerTimeoutTimer = new Timer();
		mAnswerTimeoutTimer.schedule(new AnswerTimeoutTimerTask(),
				ANSWER_TIMEOUT_VALUE);
	}

	private void cancelAnswerTimeoutTimer() {
		// The null check lets this run more than once, since accept and end both call it and
		// either may run first.
		if (mAnswerTimeoutTimer != null) {
			mAnswerTimeoutTimer.cancel();
			mAnswerTimeoutTimer = null;
		}
	}

	@Override
	public void end(SipService service) {
		// Removes any pending accounts listener first, so a deferred parking call cannot be placed
		// after the call has ended.
		unregisterListener();
		super.end(service);
		Log.d("ParkingSipCall end");
		cancelAnswerTimeoutTimer();
	}

	@Override
	public int make(SipService service) {
		// we can't make a call with ParkingSipCall, only answer
		return -1;
	}

	@Override
	public int accept(SipService service, boolean video) {
		// Stopped before dialing so the timeout cannot end a call that has already been accepted.
		cancelAnswerTimeoutTimer();
		Log.d("ParkingSipCall accept. Make parking call to:"
				+ getUri().getFullUriString());
		final SipUri currentUri = getUri();
		// Only the user part changes; host, display name and params are copied from the incoming
		// URI.
		SipUri newUri = new SipUri("9999", currentUri.getHost(),
				currentUri.getDisplayName(), currentUri.getParams());
		return callParking(service, video, newUri);
	}

	private int callParking(SipService service, final boolean video,
			final SipUri newUri) {
		int result = -1;
		// An account ID below zero means no account yet. In that case, or when service is null,
		// dialing is deferred and -1 is returned, even though the call may still be placed later
		// by the listener.
		if (service != null && hasAccount(service)) {
			Log.d("ParkingSipCall pjsip stack is ready, calling parking now");
			result = callParkingAndSetId(video, newUri, service);
		} else {
			Log.d("ParkingSipCall pjsip stack is not ready, registering callback");
			// The reference is kept so unregisterListener, called from end or from the listener
			// itself, can remove it.
			mlistener = getParkingFlowSipManagerListener(video, newUri);
			VippieApplication.getSipManager().registerListener(mlistener);
		}
		return result;
	}

	private ISipManager.SipManagerListener getParkingFlowSipManagerListener(
			final boolean video, final SipUri newUri) {
		return new ISipManager.SipManagerListener() {

			@Override
			public void onRegistrationStarted(ISipManager manager) {
			}

			@Override
			public void onRegistrationResult(ISipManager manager, int code,
					int previousCode, String message) {
			}

			@Override
			public void onReady(ISipManager manager) {
			}

			@Override
			public void onOpen(ISipManager manager) {
			}

			@Override
			public void onClose(ISipManager manager) {
			}

			// Only this callback acts. It places the call on the service executor with the current
			// SipService, then removes the listener so later account broadcasts do not dial again.
			@Override
			public void onAccounts(ISipManager manager) {

				Log.e("ParkingSipCall pjsip stack and accounts ready, make parking call");

				ServiceExecutorProvider.getServiceExecutor().execute(
						new ServiceRunnable() {

							@Override
							public void run(SipService service) {
								callParkingAndSetId(video, newUri, service);
								unregisterListener();
							}
						});

			}
		};
	}

	private boolean hasAccount(SipService service) {
		return service.getAccountID() >= 0;
	}

	private int callParkingAndSetId(final boolean video, final SipUri newUri,
			SipService service) {
		// The service's return value is stored as this call's id, and it is also what accept
		// returns when dialing happens right away.
		int id = service.makeCallToParking(newUri, video, mReplacesHeader);
		setId(id);
		return id;
	}

	private void unregisterListener() {
		if (mlistener != null) {
			VippieApplication.getSipManager().unregisterListener(mlistener);
			Log.e("ParkingSipCall unregistering listener");
		}
	}

	@Override
	public String toString() {
		return "Parking" + super.toString();
	}



	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		// The header is written after the superclass data and must be read back in the same order
		// by the Parcel constructor.
		super.writeToParcel(out, flags);
		out.writeString(mReplacesHeader);
	}
	
	public static final Parcelable.Creator<ParkingSipCall> CREATOR = new Parcelable.Creator<ParkingSipCall>() {
		public ParkingSipCall createFromParcel(Parcel in) {
			return new ParkingSipCall(in);
		}

		public ParkingSipCall[] newArray(int size) {
			return new ParkingSipCall[size];
		}
	};

	/**
	 * Reads the header in the order writeToParcel wrote it; no answer timeout is armed here.
	 */
	protected ParkingSipCall(Parcel in) {
		super(in);
		mReplacesHeader = in.readString();
	}



}
