/*
 * Holds the state of one SIP call for both incoming and outgoing calls: its state code, type,
 * address, hold and video flags, timing, and traffic counters. setState is the one path that
 * changes the state code. It stamps the confirm or end time, then reports the old and new codes to
 * the listener, which also gets video-offer and DTMF notices. Subclasses supply the signalling
 * actions against a SipService. Some fields go through an Android Parcel in a fixed order that the
 * Parcel constructor reads back.
 */
package com.jalvatra.calling;

import android.os.Parcel;

import com.jalvatra.sip.ISipCall;
import com.jalvatra.sip.SipFormattedUri;
import com.jalvatra.sip.SipUri;
import com.jalvatra.util.Log;

import java.util.Calendar;

import unique.packagename.service.SipService;

/**
 * Klasa odpowiedzialna za obsluge polaczen przychodzacych oraz wychodzacych.
 * Implementuje interfejs ISipCall jako klasa abstrakcyjna.
 * 
 */
abstract public class AbstractSipCall implements ISipCall {
	private int mId;
	private SipFormattedUri mUri;
	/**
	 * State code from 0 to 7. getStateDescription gives the names used in logs, such as EARLY for
	 * 3, CONFIRMED for 5 and DISCONNECTED for 6.
	 */
	private int mState;
	private int mType;
	private boolean mHold;
	private boolean mConfirmed;
	/**
	 * Wall-clock milliseconds. The confirm and end times stay 0 until setState reaches CONFIRMED
	 * or DISCONNECTED, and getCallDuration reads 0 as not reached.
	 */
	private long mStartTime;
	private long mConfirmTime;
	private long mEndTime;
	private boolean mIsVideoRequested;
	private boolean mIsVideoRemoteEnable;
	private boolean mIsVideoLocalEnable;
	private SipCallListener mListener;
	/**
	 * Last raw counter values, plus sums banked each time a counter went backwards; see
	 * setSentBytes.
	 */
	private long lastSentBytes = 0;
	private long lastReceivedBytes = 0;
	private long allSentBytes = 0;
	private long allReceivedBytes = 0;
	protected int mLastStatus;

	/**
	 * Konstruktor klasy
	 * 
	 * @param type
	 *            typ polaczenia (odbierane/wychodzace)
	 */
	protected AbstractSipCall(int type) {

		// Type 0 starts in EARLY, so isRinging is true from creation; every other type starts in
		// IDLE.
		if (type == 0) {

			// EARLY
			mState = 3;
		} else {

			// IDLE
			mState = 0;
		}

		mType = type;
		mHold = false;
		mStartTime = Calendar.getInstance().getTimeInMillis();
		mConfirmTime = 0;
		mEndTime = 0;
	}

	public int getType() {

		return mType;
	}

	public int getState() {

		return mState;
	}
	
	public void setLastStatus(int status) {
	    mLastStatus = status;
	}

	/**
	 * Only codes of 400 and above count as errors: 486 is returned as it is, while 180 or 200 give
	 * 0.
	 */
	public int getLastError() {
		if (mLastStatus >= 400) {
			return mLastStatus;
		} else {
			return 0;
		}
	}
	
	public int getLastStatus() {
		return mLastStatus;
	}
	
	public boolean isLocalHeld() {

		return mHold;
	}

	public boolean hasBeenConfimed() {
		return mConfirmed;
	}

	public long getConfirmTime() {
		return mConfirmTime;
	}

	/**
	 * Whole seconds from confirmation to the end, or to now while the call runs; 0 if it was never
	 * confirmed. Confirmed at 10000 ms and ended at 75500 ms gives 65500 / 1000 = 65, with the
	 * fraction dropped.
	 */
	public int getCallDuration() {

		if (mConfirmTime != 0) {

			if (mEndTime != 0) {

				return (int) ((mEndTime - mConfirmTime) / 1000);
			} else {

				return (int) ((Calendar.getInstance().getTimeInMillis() - mConfirmTime) / 1000);
			}
		}

		return 0;
	}

	/**
	 * Checks the state code, unlike isIncomingCall, which checks the type.
	 */
	public boolean isIncoming() {
		return (mState == 2);
	}
	
	public boolean isDialing() {
		return (mState == 1);
	}

	public boolean isRinging() {
		return (mState == 3);
	}

	public boolean isConfirmed() {
		return (mState == 5);
	}

	public boolean isEnded() {
		return (mState == 6);
	}

	public SipFormattedUri getUri() {
		return mUri;
	}

	public boolean isOutgoingCall() {
		return (mType == 1);
	}

	public boolean isIncomingCall() {
		return mType == 0 || mType == 2;
	}

	protected interface SipCallListener {
		public void onStateChanged(AbstractSipCall call, int state,
				int last_state);

		public void onNotifyRemoteVideoOffer(AbstractSipCall call);

		public void onDTMFSend(AbstractSipCall call, String dtmf);
	}

	protected void setListener(SipCallListener listener) {
		mListener = listener;
	}

	public void setState(int state) {

		// Setting the current state again does nothing, so no times are restamped and no listener
		// call is made.
		if (mState != state) {

			int oldState = mState;
			mState = state;

			// Each entry into CONFIRMED restamps the confirm time, so duration counts from the
			// latest entry.
			if (mState == 5) {
				// start rejestrowania czasu trwania polaczenia
				mConfirmTime = Calendar.getInstance().getTimeInMillis();
				mConfirmed = true;

			} else if (mState == 6) {
				// zakonczenie rejestrowania czasu trwania polaczenia
				mEndTime = Calendar.getInstance().getTimeInMillis();
			}

			onStateChanged(oldState, mState);
		}
	}

	public abstract int make(SipService sipService) throws SipCallException;

	protected abstract int accept(SipService pjSipService, boolean withVideo);

	abstract void transfer(SipService pjSipService, SipFormattedUri to)
			throws SipCallException;

	abstract void sendInfo(SipService sipService, String contentType,
			String body);

	abstract void reinvite(SipService sipService) throws SipCallException;

	abstract public void transfer(SipService pjSipService,
			AbstractSipCall callToTransfer);

	/**
	 * Only records the flag; SipCall overrides this to ask the service first.
	 */
	public void setHold(SipService pjService, boolean hold)
			throws SipCallException {
		if (mHold != hold) {
			mHold = hold;
		}
	}
	
	protected void notifyRemoteVideoOffer() {
		onNotifyRemoteVideoOffer();
	}
	
	protected abstract void end(SipService sipService);

	/**
	 * uri must not be null. Type 0 builds a new formatted address that keeps the uri's external
	 * flag; other types take the uri's own formatted form.
	 */
	protected void setUri(SipUri uri) {
		if (getType() != 0) {
			mUri = uri.getFormattedUri();
		} else {
			mUri = new SipFormattedUri(uri, uri.isExternal());
		}
	}

	/**
	 * Only notifies the listener; sending the tone itself is done in the override.
	 */
	public void sendDTMF(String tone, SipService pjService)
			throws SipCallException {
		onDTMFSend(tone);
	}

	protected void onStateChanged(int oldState, int newState) {
		Log.d(String.format("AbstractSipCall onStateChanged %s->%s",
				getStateDescription(oldState), getStateDescription(newState)));
		if (mListener != null)
			mListener.onStateChanged(this, oldState, newState);
	}

	protected void onNotifyRemoteVideoOffer() {
		if (mListener != null) {
			mListener.onNotifyRemoteVideoOffer(this);
		}
	}

	protected void onDTMFSend(String tone) {
		if (mListener != null)
			mListener.onDTMFSend(this, tone);
	}

	@Override
	public String toString() {
		return "SipCall(number=" + mUri + " state="
				+ getStateDescription(mState) + ")";
	}

	public boolean isVideoRequested() {
		return mIsVideoRequested;
	}

	protected void setVideoRequested(boolean isVideoRequested) {
		mIsVideoRequested = isVideoRequested;
	}

	public int getId() {
		return mId;
	}

	protected void setId(int id) {
		mId = id;
	}

	void setConfirmed (boolean isConfirmed) {
		this.mConfirmed = isConfirmed;
	}
	
	public void setVideoRemoteEnable(boolean isVideoRemoteEnable) {
		mIsVideoRemoteEnable = isVideoRemoteEnable;
	}

	public boolean isVideoRemoteEnable() {
		return mIsVideoRemoteEnable;
	}

	public void setVideoLocalEnable(boolean isVideoLocalEnable) {
		mIsVideoLocalEnable = isVideoLocalEnable;
	}

	public boolean isVideoLocalEnable() {
		return mIsVideoLocalEnable;
	}

	/**
	 * A value lower than the previous one is taken as a counter reset, and the previous value is
	 * banked. Reports of 100, 250, 40 leave allSentBytes 250 and lastSentBytes 40, so getSentBytes
	 * gives 290.
	 */
	public void setSentBytes(long bytes) {
		// licznik zostal wyzerowany - zachowaj dotychczasowa sume
		if (bytes < lastSentBytes) {
			allSentBytes += lastSentBytes;
		}
		lastSentBytes = bytes;
	}

	public void setReceivedBytes(long bytes) {
		// licznik zostal wyzerowany - zachowaj dotychczasowa sume
		if (bytes < lastReceivedBytes) {
			allReceivedBytes += lastReceivedBytes;
		}
		lastReceivedBytes = bytes;
	}
	
	public long getSentBytes() {
		return allSentBytes + lastSentBytes;
	}

	public long getReceivedBytes() {
		return allReceivedBytes + lastReceivedBytes;
	}

	public static String getStateDescription(int state) {
		switch (state) {
		case 0:
			return "IDLE";
		case 1:
			return "CALLING";
		case 2:
			return "INCOMING";
		case 3:
			return "EARLY";
		case 4:
			return "CONNECTING";
		case 5:
			return "CONFIRMED";
		case 6:
			return "DISCONNECTED";
		case 7:
			return "TRANSFERING";
		}
		return "INVALID!!!";
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The Parcel constructor must read in this exact order. Hold, video-enable flags, times,
		// status and byte counters are not written.
		dest.writeInt(mId);
		dest.writeInt(mState);
		dest.writeParcelable(mUri, flags);
		dest.writeInt(mType);
		dest.writeByte((byte) (mIsVideoRequested ? 1 : 0));
	}

	/**
	 * Fields missing from the parcel keep Java defaults, so the rebuilt call has no listener and
	 * its duration reads 0.
	 */
	protected AbstractSipCall(Parcel in) {
		mId = in.readInt();
		mState = in.readInt();
		mUri = in.readParcelable(SipFormattedUri.class.getClassLoader());
		mType = in.readInt();
		mIsVideoRequested = in.readByte() != 0;
	}

}
