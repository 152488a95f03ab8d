/*
 * Turns each call action into a SipService request keyed by the call id. make takes its id from
 * the service, and accept, end, hold, transfer, reinvite, INFO and DTMF then reuse that id. A call
 * built with ID_UNKNOWN is addressed as -1 until make assigns one. A contact can be attached and
 * is parcelled after the base fields.
 */
package com.jalvatra.calling;

import android.os.Parcel;
import android.os.Parcelable;

import com.jalvatra.contacts.Contact;
import com.jalvatra.sip.ISipCall;
import com.jalvatra.sip.SipFormattedUri;
import com.jalvatra.sip.SipUri;
import com.jalvatra.util.Log;

import unique.packagename.VippieApplication;
import unique.packagename.service.SipService;

/**
 * Klasa odpowiedzialna za obsluge polaczen przychodzacych oraz wychodzacych.
 * 
 */
public class SipCall extends AbstractSipCall {
	/**
	 * Id set by the constructors that take no callId; it stays until make stores the id returned
	 * by the service.
	 */
	public static final int ID_UNKNOWN = -1;
	
	private Contact mContact;

	/**
	 * Konstruktor klasy
	 * 
	 * @param uri
	 *            adres polaczenia
	 * @param type
	 *            typ polaczenia (odbierane/wychodzace)
	 * @param videoRequested
	 *            czy polaczenie ma podbic obraz
	 */
	public SipCall(SipUri uri, int type, boolean videoRequested) {
		this(ID_UNKNOWN, uri, null, type, videoRequested);
	}

	/**
	 * Konstruktor klasy
	 * 
	 * @param uri
	 *            adres polaczenia
	 * @param toCall
	 *            sipoint dzwoniacego
	 * @param type
	 *            typ polaczenia (odbierane/wychodzace)
	 * @param videoRequested
	 *            czy polaczenie ma podbic obraz
	 */
	public SipCall(SipUri uri, Contact toCall, int type, boolean videoRequested) {
		this(ID_UNKNOWN, uri, toCall, type, videoRequested);
	}

	/**
	 * Konstruktor klasy
	 * 
	 * @param callId
	 *            identyfikator polaczenia
	 * @param uri
	 *            adres polaczenia
	 * @param toCall
	 *            sipoint dzwoniacego
	 * @param type
	 *            typ polaczenia (odbierane/wychodzace)
	 * @param videoRequested
	 *            czy polaczenie ma podbic obraz
	 */
	public SipCall(int callId, SipUri uri, Contact toCall, int type,
			boolean videoRequested) {
		super(type);
		mContact = toCall;
		setId(callId);
		setUri(uri);
		// For outgoing type 1, local video mirrors the request; other types leave it off until
		// accept turns it on.
		setVideoRequested(videoRequested);
		// polaczenie wychodzace
		if (type == 1)
			setVideoLocalEnable(videoRequested);
	}

	@Override
	public String toString() {
		return String
				.format("SipCall uri: %s id: %d state: %s type: %d, isVideoRequested: %b",
						getUri(), getId(), getStateDescription(getState()),
						getType(), isVideoRequested());
	}

	@Override
	public int make(SipService sipService) throws SipCallException {
		int val;
		try {
			Log.d("SipCall making " + toString());

			// The returned id is stored before it is checked, so a negative result stays on the
			// call. The check sits outside the try, so its exception is not wrapped a second time.
			val = sipService.makeCall(getUri(), isVideoRequested(), false);
			
			setId(val);
			
			Log.i("SipCall - makeCall - assigned call id: " + val);
		} catch (Exception e) {
			throw new SipCallException(e);
		}
		if (val < 0) {
			throw new SipCallException("PJSipCall: id < 0");
		}
		return val;
	}

	@Override
	public int accept(SipService pjsipService, boolean videoRequested) {
		Log.d("SipCall accepting with video:"+videoRequested+" call:"+this);
		// An ended call is left alone and only returns its id. Both video flags turn on only when
		// video was requested at creation and is requested again here. The service accept goes out
		// only for incoming types 0 and 2.
		if (!isEnded()) {
			if (isVideoRequested() && videoRequested) {
				setVideoLocalEnable(true);
				setVideoRemoteEnable(true);
			}
			if (isIncomingCall())
				pjsipService.acceptCall(getId(), videoRequested);
		}

		return getId();
	}

	@Override
	public void end(SipService pjsipService) {
		Log.d("SipCall ending " + toString());
		// An incoming call that is not yet ended or confirmed is rejected. Any other call is set
		// to DISCONNECTED, reported again with CONFIRMED as the old state, and released. That
		// second report reaches the listener even when setState made none because the call was
		// already DISCONNECTED.
		if (isIncomingCall() && !isEnded() && !isConfirmed())
			pjsipService.rejectCall(getId());
		else {
			// DISCONNECTED
			setState(6);
			// CONFIRMED -> biezacy stan
			onStateChanged(5, getState());
			pjsipService.releaseCall(getId());
		}
	}

	@Override
	public void transfer(SipService pjService, SipFormattedUri callee)
			throws SipCallException {
		try {
			Log.d("SipCall transfer to:" + callee);
			pjService.transferCall(getId(), callee);
		} catch (Exception e) {
			throw new SipCallException(e);
		}
	}

	@Override
	public void transfer(SipService pjSipService,
			AbstractSipCall callToTransfer) {
		// Joins this call to another by their ids; service errors are not wrapped here.
		pjSipService.transferCalls(getId(), callToTransfer.getId());
	}

	@Override
	public void setHold(SipService pjService, boolean hold)
			throws SipCallException {
		// The service is asked first, so if it throws, the stored hold flag keeps its old value.
		if (isLocalHeld() != hold)
			try {
				pjService.setCallHold(getId(), hold);
				super.setHold(pjService, hold);
			} catch (Exception e) {
				throw new SipCallException(e);
			}
	}

	@Override
	public void reinvite(SipService pjService) throws SipCallException {
		try {
			pjService.setCallReinvite(getId());
		} catch (Exception e) {
			Log.e(e);
			throw new SipCallException(e);
		}
	}

	@Override
	void sendInfo(SipService pjService, String contentType, String body) {
		try {
			// The id is passed as text. Failures are only logged, so callers never see an error.
			pjService.sendInfo(body, getUri(), contentType,
					Integer.toString(this.getId()));
		} catch (Exception e) {
			Log.e(e);
		}
	}

	/**
	 * Wyslanie DTMFa
	 */
	@Override
	public void sendDTMF(String tone, SipService pjService)
			throws SipCallException {
		try {
			// metoda dta wyslania znaku zalezna jest od danych zapisanych w
			// ustawieniach
			int dtmf = VippieApplication.getSettings().getDtmfMode();
			pjService.sendDTMF(this.getId(), tone, dtmf);
			super.sendDTMF(tone, pjService);
		} catch (Exception e) {
			throw new SipCallException(e);
		}
	}

	@Override
	protected void notifyRemoteVideoOffer() {
		super.notifyRemoteVideoOffer();
	}

	@Override
	public Contact getContact() {
		return mContact;
	}

	public static final Parcelable.Creator<SipCall> CREATOR = new Parcelable.Creator<SipCall>() {
		public SipCall createFromParcel(Parcel in) {
			return new SipCall(in);
		}

		public SipCall[] newArray(int size) {
			return new SipCall[size];
		}
	};

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		super.writeToParcel(dest, flags);
		// Contact follows the base fields, matching the read order in the Parcel constructor.
		dest.writeParcelable(mContact, flags);
	}

	protected SipCall(Parcel in) {
		super(in);
		mContact = (Contact) in.readParcelable(Contact.class.getClassLoader());
	}
}
