/*
 * Stand-in for com.jalvatra.pjsipwrapper.PJSIPWrapper, the binding of a native SIP stack that
 * can't be had here. It keeps accounts and calls in memory and answers through the listener as
 * the SIP server and the far end would: an account set is registered (401 without a password),
 * an outgoing call rings and is answered, its audio (and video) media then active, a sent message
 * is accepted with 200 once the send call has returned. Callbacks come later on the main thread,
 * as the native stack's come from its own thread. incomingCall and incomingPager let a far end
 * call or write to the user, messageWaiting plays the SIP server's message-waiting notice.
 */
package com.jalvatra.pjsipwrapper;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class PJSIPWrapper {

	public interface PJSIPListener {
		void onRregState(int accountId, int regState, String reason);

		void onCallState(int callId, int callState, int statusCode, String statusText);

		void onIncomingCall(int callId, String callerUri, boolean showVideo);

		void onPager(String from, String sipId, String body, String subject);

		void onPagerStatus(String text, String to, int statusCode);

		void onCallAudioMediaState(int callId, int audioMediaState);

		void onCallVideoMediaState(int callId, int videoMediaState);

		void onCallRemoteVideoOfferCallback(int callId);

		void onMWI(int accountId, String text);

		void onPresence(String uri, int state, String statusText);

		void onPresenceSubscriptionRequest(String fromUri);

		void onRlmiNotifyCallback(String contentType, String content);

		void onInfoCallback(String fromUri, String body);

		void onAccountSet();
	}

	/** A request that left for the network: a MESSAGE or an INFO. */
	public static class Request {
		public final String method, to, from, body, mimeType, id;

		Request(String method, String to, String from, String body, String mimeType, String id) {
			this.method = method;
			this.to = to;
			this.from = from;
			this.body = body;
			this.mimeType = mimeType;
			this.id = id;
		}
	}

	/**
	 * Same value as pjlib's PJ_EINVAL; the state numbers below are pjsip's invite states and
	 * pjsua's active media status, and this stub never reports CONNECTING (4) between EARLY and
	 * CONFIRMED.
	 */
	private static final int PJ_EINVAL = 70004;
	private static final int CALLING = 1, INCOMING = 2, EARLY = 3, CONFIRMED = 5, DISCONNECTED = 6;
	private static final int MEDIA_ACTIVE = 1;

	private static class Account {
		String uri, regUri, user, password;
		boolean registered;
	}

	private static class Call {
		String uri, replaces;
		int state;
		boolean video, hold;
		final StringBuilder dtmf = new StringBuilder();
	}

	private static PJSIPListener sListener;
	private static boolean sStarted;
	private static int sNextId;
	private static final Map<Integer, Account> sAccounts = new TreeMap<Integer, Account>();
	private static final Map<Integer, Call> sCalls = new TreeMap<Integer, Call>();
	private static final List<Request> sRequests = new ArrayList<Request>();
	private static void later(Runnable r) {
		new Handler(Looper.getMainLooper()).post(r);
	}

	private static PJSIPListener listener() {
		synchronized (PJSIPWrapper.class) {
			return sListener;
		}
	}

	private static void regState(final int accountId, final int code, final String reason) {
		later(new Runnable() {
			public void run() {
				PJSIPListener l = listener();
				if (l != null)
					l.onRregState(accountId, code, reason);
			}
		});
	}

	private static void callState(final int callId, final int state, final int code, final String text) {
		later(new Runnable() {
			public void run() {
				PJSIPListener l = listener();
				if (l != null)
					l.onCallState(callId, state, code, text);
			}
		});
	}

	/** Once a call is confirmed its audio is active, and its video too for a call with video. */
	private static void mediaActive(final int callId, final boolean video) {
		later(new Runnable() {
			public void run() {
				PJSIPListener l = listener();
				if (l != null) {
					l.onCallAudioMediaState(callId, MEDIA_ACTIVE);
					if (video)
						l.onCallVideoMediaState(callId, MEDIA_ACTIVE);
				}
			}
		});
	}

	public static synchronized int create() {
		return 0;
	}

	public static synchronized void setListener(PJSIPListener listener) {
		sListener = listener;
	}

	/**
	 * Every argument is ignored and 0 returned; the setters below that only return 0 likewise
	 * configure nothing.
	 */
	public static synchronized int init(Context context, int transport, String srvRecordDomain, boolean presence,
			boolean push, boolean b) {
		return 0;
	}

	public static synchronized int main() {
		sStarted = true;
		return 0;
	}

	public static synchronized int release() {
		sStarted = false;
		sAccounts.clear();
		sCalls.clear();
		return 0;
	}

	public static int setOutboundProxy(String proxy) {
		return 0;
	}

	public static int setStunServer(String server) {
		return 0;
	}

	public static int setIceEnabled(boolean enabled) {
		return 0;
	}

	public static int setTurnServer(boolean enabled, String server, String realm, String user, String password) {
		return 0;
	}

	public static int setTransportSecurity(int transportStream, int secureSignalMode, String zidFile) {
		return 0;
	}

	public static int setUserAgent(String userAgent) {
		return 0;
	}

	/**
	 * Only the port range, 1 to 65535, is checked; no socket opens.
	 */
	public static int createTransports(int sipPort) {
		return sipPort > 0 && sipPort < 65536 ? 0 : PJ_EINVAL;
	}

	public static synchronized int createOrModifyAccount(String uri, String regUri, String realm, String authUser,
			String password, String fromUri, boolean registerOnAdd, boolean allowContactRewrite,
			boolean changePassword, String sipInstance, int desiredAccountId) {
		if (!sStarted)
			return -1;
		int id = sAccounts.containsKey(desiredAccountId) ? desiredAccountId : sNextId++;
		Account account = new Account();
		account.uri = uri;
		account.regUri = regUri;
		account.user = authUser;
		account.password = password;
		sAccounts.put(id, account);
		later(new Runnable() {
			public void run() {
				PJSIPListener l = listener();
				if (l != null)
					l.onAccountSet();
			}
		});
		if (registerOnAdd)
			registerAccount(id);
		return id;
	}

	public static synchronized int registerAccount(int accountId) {
		Account account = sAccounts.get(accountId);
		if (account == null)
			return PJ_EINVAL;
		// Any non-empty password registers with 200, as no registrar checks it; only a null or
		// empty one is refused with 401.
		account.registered = account.password != null && account.password.length() > 0;
		if (!account.registered)
			regState(accountId, 401, "Unauthorized");
		else
			regState(accountId, 200, "OK");
		return 0;
	}

	public static synchronized int unregisterAccount2(int accountId) {
		if (!sAccounts.containsKey(accountId))
			return PJ_EINVAL;
		sAccounts.get(accountId).registered = false;
		regState(accountId, 0, "Unregistered");
		return 0;
	}

	public static synchronized int networkChanged(int accountId) {
		return registerAccount(accountId);
	}

	public static synchronized int removeAccount(int accountId) {
		return sAccounts.remove(accountId) != null ? 0 : PJ_EINVAL;
	}

	public static synchronized int[] getAccounts() {
		int[] ids = new int[sAccounts.size()];
		int i = 0;
		for (int id : sAccounts.keySet())
			ids[i++] = id;
		return ids;
	}

	/**
	 * The far end never refuses: a call to any uri containing "sip:" is stored as confirmed at
	 * once, then reports CALLING, EARLY 180, CONFIRMED 200 and active media, in that order.
	 */
	public static synchronized int makeCall(int accountId, String uri, boolean video, boolean secure) {
		if (!sAccounts.containsKey(accountId) || uri == null || !uri.contains("sip:"))
			return -1;
		int id = sNextId++;
		Call call = new Call();
		call.uri = uri;
		call.video = video;
		call.state = CONFIRMED;
		sCalls.put(id, call);
		callState(id, CALLING, 0, "");
		callState(id, EARLY, 180, "Ringing");
		callState(id, CONFIRMED, 200, "OK");
		mediaActive(id, video);
		return id;
	}

	public static synchronized int makeCallToParking(int accountId, String uri, boolean video, String replacesHeader) {
		int id = makeCall(accountId, uri, video, false);
		if (id >= 0)
			sCalls.get(id).replaces = replacesHeader;
		return id;
	}

	/** The far end calls the user: the call rings until it is answered or rejected. */
	public static synchronized int incomingCall(final String callerUri, final boolean video) {
		final int id = sNextId++;
		Call call = new Call();
		call.uri = callerUri;
		call.video = video;
		call.state = INCOMING;
		sCalls.put(id, call);
		later(new Runnable() {
			public void run() {
				PJSIPListener l = listener();
				if (l != null)
					l.onIncomingCall(id, callerUri, video);
			}
		});
		return id;
	}

	/** The far end sends a SIP MESSAGE to the user. */
	public static void incomingPager(final String from, final String body) {
		later(new Runnable() {
			public void run() {
				PJSIPListener l = listener();
				if (l != null)
					l.onPager(from, from, body, "");
			}
		});
	}

	/** The SIP server tells the registered accounts that voice messages are waiting (RFC 3842). */
	public static synchronized void messageWaiting(int newMessages) {
		final String body = "Messages-Waiting: " + (newMessages > 0 ? "yes" : "no") + "\r\nVoice-Message: "
				+ newMessages + "/0\r\n";
		for (final Map.Entry<Integer, Account> account : sAccounts.entrySet()) {
			if (account.getValue().registered) {
				later(new Runnable() {
					public void run() {
						PJSIPListener l = listener();
						if (l != null)
							l.onMWI(account.getKey(), body);
					}
				});
			}
		}
	}

	public static synchronized int hangupCall(int callId) {
		if (sCalls.remove(callId) == null)
			return PJ_EINVAL;
		callState(callId, DISCONNECTED, 200, "Normal call clearing");
		return 0;
	}

	public static synchronized int answerCall(int callId, int sipCode, boolean video) {
		Call call = sCalls.get(callId);
		if (call == null || call.state != INCOMING)
			return PJ_EINVAL;
		// Any code from 300 up rejects with that code but always the text "Busy Here"; codes below
		// 200, such as 180, report EARLY and leave the call INCOMING, so it can still be answered.
		if (sipCode >= 300) {
			sCalls.remove(callId);
			callState(callId, DISCONNECTED, sipCode, "Busy Here");
		} else if (sipCode >= 200) {
			call.state = CONFIRMED;
			call.video = video;
			callState(callId, CONFIRMED, sipCode, "OK");
			mediaActive(callId, video);
		} else {
			callState(callId, EARLY, sipCode, "Ringing");
		}
		return 0;
	}

	public static synchronized String getCallInfo(int callId) {
		Call call = sCalls.get(callId);
		if (call == null)
			return "";
		return call.uri + " state=" + call.state + " video=" + call.video + " hold=" + call.hold + " dtmf=" + call.dtmf
				+ (call.replaces == null ? "" : " replaces=" + call.replaces);
	}

	public static synchronized int dialDTMF(int callId, String digits, int type) {
		Call call = sCalls.get(callId);
		if (call == null || call.state != CONFIRMED || digits == null || !digits.matches("[0-9*#A-Da-d]+"))
			return PJ_EINVAL;
		// The digits are only kept for getCallInfo; nothing reaches a far end.
		call.dtmf.append(digits);
		return 0;
	}

	public static synchronized int setCallHold(int callId, boolean hold) {
		Call call = sCalls.get(callId);
		if (call == null || call.state != CONFIRMED)
			return PJ_EINVAL;
		// Only the flag changes: no re-INVITE goes out and no call or media state callback
		// follows.
		call.hold = hold;
		return 0;
	}

	public static synchronized int setCallReInvite(int callId) {
		Call call = sCalls.get(callId);
		return call != null && call.state == CONFIRMED ? 0 : PJ_EINVAL;
	}

	public static synchronized int addToConference(int callId) {
		return sCalls.containsKey(callId) ? 0 : PJ_EINVAL;
	}

	public static synchronized int removeFromConference(int callId) {
		return sCalls.containsKey(callId) ? 0 : PJ_EINVAL;
	}

	/** The far end takes the transfer and leaves this call. */
	public static synchronized int transferCall(int callId, String dstUri) {
		if (dstUri == null || sCalls.remove(callId) == null)
			return PJ_EINVAL;
		callState(callId, DISCONNECTED, 202, "Call transferred");
		return 0;
	}

	public static synchronized int transferCalls(int srcCallId, int dstCallId) {
		if (!sCalls.containsKey(srcCallId) || !sCalls.containsKey(dstCallId))
			return PJ_EINVAL;
		sCalls.remove(srcCallId);
		sCalls.remove(dstCallId);
		callState(srcCallId, DISCONNECTED, 202, "Call transferred");
		callState(dstCallId, DISCONNECTED, 202, "Call transferred");
		return 0;
	}

	public static synchronized int sendInfo(int accountId, String body, String dstUri, String srcUri, String mimeType,
			String contentId) {
		if (!sAccounts.containsKey(accountId))
			return PJ_EINVAL;
		// Only recorded for getSentRequests; no callback reports its outcome.
		sRequests.add(new Request("INFO", dstUri, srcUri, body, mimeType, contentId));
		return 0;
	}

	public static synchronized int sendSMS(int accountId, final String body, String dstUri, String srcUri,
			String mimeType, String extraHeader, final String confId) {
		if (!sAccounts.containsKey(accountId))
			return PJ_EINVAL;
		sRequests.add(new Request("MESSAGE", dstUri, srcUri, body, mimeType, confId));
		final Runnable report = new Runnable() {
			public void run() {
				PJSIPListener l = listener();
				if (l != null)
					l.onPagerStatus(body, confId, 200);
			}
		};
		// the answer crosses the network: it comes only after the caller's work with this send is done
		Looper caller = Looper.myLooper();
		if (caller == null) {
			later(report);
		} else {
			new Handler(caller).post(new Runnable() {
				public void run() {
					later(report);
				}
			});
		}
		return 0;
	}

	/** The MESSAGE and INFO requests sent so far, oldest first. */
	public static synchronized List<Request> getSentRequests() {
		return Collections.unmodifiableList(new ArrayList<Request>(sRequests));
	}

	public static int setCodecPriority(String codecId, int priority, int direction) {
		return 0;
	}

	/**
	 * None of onPresence, onPresenceSubscriptionRequest, onRlmiNotifyCallback, onInfoCallback or
	 * onCallRemoteVideoOfferCallback is ever called by this stub; these presence calls only check
	 * their arguments.
	 */
	public static synchronized int publishMyPresence(int accountId, int status, String note) {
		return sAccounts.containsKey(accountId) ? 0 : PJ_EINVAL;
	}

	public static synchronized int subscribeForPresence(String uri, boolean subscribe) {
		return sStarted && uri != null ? 0 : PJ_EINVAL;
	}

	public static synchronized int sendPresenceSubscribeRequestResponse(int accountId, String fromUri,
			boolean approved) {
		return sAccounts.containsKey(accountId) ? 0 : PJ_EINVAL;
	}

	public static synchronized int rlmiSubscribeToList(int accountId, String listUri) {
		return sAccounts.containsKey(accountId) && listUri != null && listUri.contains("sip:") ? 0 : PJ_EINVAL;
	}

	public static synchronized int rlmiUnsubscribeFromList(int accountId, String listUri) {
		return sAccounts.containsKey(accountId) ? 0 : PJ_EINVAL;
	}
}
