/*
 * Wraps a native SIP stack in one static facade that starts and stops it, keeps a single account,
 * and exposes calls, messaging, DTMF, conferencing and presence. Callers must invoke setContext,
 * then init, then createOrModifyAccount, and then register. init applies NAT traversal, the user
 * agent and media security before starting the stack. Most operations do nothing and return a
 * sentinel until init has succeeded. The nested listener turns native callbacks into
 * package-scoped broadcasts, incoming-call activity launches, command dispatch and stored events.
 * sEventPendingTransactionMap links each outgoing message to its later delivery status.
 */
package unique.packagename.service.pjsip;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.jalvatra.contacts.Contact;
import com.jalvatra.pjsipwrapper.PJSIPWrapper;
import com.jalvatra.settings.Settings;
import com.jalvatra.sip.SipFormattedUri;
import com.jalvatra.sip.SipUri;
import com.jalvatra.util.Log;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import unique.packagename.VippieApplication;
import unique.packagename.calling.CallActivity;
import unique.packagename.calling.CallGroupChatActivity;
import unique.packagename.command.CommandProvider;
import unique.packagename.command.ICommand;
import unique.packagename.contacts.ContactsDAOProvider;
import unique.packagename.events.EventsContract;
import unique.packagename.events.data.EventData;
import unique.packagename.events.data.parser.ISipMessageEventParser;
import unique.packagename.events.factory.EventFactoryProvider;
import unique.packagename.events.factory.IEventFactory;
import unique.packagename.events.processor.EventProcessorProvider;
import unique.packagename.events.processor.IEventProcessor;
import unique.packagename.events.service.EventsService;
import unique.packagename.events.sync.EventsSyncService;
import unique.packagename.messages.groupchat.GroupChatCreateActivity;
import unique.packagename.notification.NotificationService;
import unique.packagename.registration.DeviceId;
import unique.packagename.settings.AndroidSettings;
import unique.packagename.util.VersionManager;

/**
 * Holds only static state, and the private constructor below prevents instances, so every caller
 * shares one stack, one account id and one pending-message map.
 */
public class PJSIPManager { 
	
	
	/**
	 * Used by the listener, by broadcastIntent and by the ZRTP setup. broadcastIntent drops
	 * broadcasts while this is null, so it must be set before callbacks can arrive.
	 */
	protected static Context sContext;
	
	/**
	 * Holds -1 until the wrapper returns a non-negative id. It is passed back as the desired id
	 * when the account is modified, and removeAccount resets it to -1 after a successful removal.
	 */
	private static int sAccountId=-1;
	private static boolean isInited = false;
	/**
	 * Set to -1 each time the account is created or modified, then overwritten by onRregState with
	 * the wrapper's registration state.
	 */
	private static int sRegistrationStatus;
	private static String sUserName;
	private static String sAuthUserName;
	private static String sDisplayName;
	private static String sServer;
	private static int sPort;
	/**
	 * Stored by init and read by addTransportTag, so every URI built here carries the transport
	 * chosen at init time.
	 */
	private static int sTransport;
	/**
	 * Keyed by confirmation id. sendMessage adds an entry only when the wrapper accepts the
	 * message, onPagerStatus removes it when the status arrives, and release clears whatever is
	 * left.
	 */
	private static final HashMap<String, EventData> sEventPendingTransactionMap = new HashMap<String, EventData>();
	
		private PJSIPManager() {}
	
		public static boolean isCreatedAccount(){
			
			return sAccountId>=0?true:false;//-1 means the account has not been created yet
		}
		
		public static void setContext(Context context){
			
			sContext=context;
		}
		
		/**
		 * Returns the wrapper's status unchanged and does not touch isInited, so init is still
		 * required afterwards.
		 */
		public static int create() {
		
			return PJSIPWrapper.create();
		}
	
		/**
		 * The order matters: the transport is stored first so addTransportTag sees it, the
		 * listener is attached before the stack starts so early callbacks are not lost, and the
		 * configuration is applied before PJSIPWrapper.init. isInited becomes true only when both
		 * init and main return 0. If either throws, the flag stays false and every guarded method
		 * below keeps ignoring calls.
		 */
		public static synchronized void init(Context context) throws PJSIPException {
		
			AndroidSettings settings = VippieApplication.getSettings();
			
			int transport = settings.getTransport();
			Log.v("SipService: Transport mode: " + Settings.Transport.getText(transport));
			
			sTransport = transport;
	
			boolean isPresenceMode = settings.isSipPresencePublishEnabled();
			boolean pushEnabled = settings.isPushNotificationEnabled();
			
			// Push registration is requested before the stack starts, so it happens even if the
			// steps below throw.
			if (pushEnabled) {
				VippieApplication.registerPushNotificationService();
			}
			String srvRecordDomain = null;
			
			Log.d("PJSIPManager.init: transport=" + Settings.Transport.getText(transport) + " ,srvRecordsDomain=" + srvRecordDomain );
			
			PJSIPListenerImpl pjsipListener = new PJSIPListenerImpl();
			
			PJSIPWrapper.setListener(pjsipListener);
			
			initPjSipConfig(settings);
			
			int status = PJSIPWrapper.init(context, transport, srvRecordDomain, isPresenceMode, pushEnabled, true);
			
			if (status != 0) {
				throw new PJSIPException("PJSIPWrapper.init: "+status);
			}
			status = PJSIPWrapper.main();
			if (status != 0) {
				throw new PJSIPException("PJSIPWrapper.main(): "+status);
			}
			
			isInited = true;

		}
		
		private static void initPjSipConfig(AndroidSettings settings) {
			//this method will initialise sip,according to the settings,before registering,like stun,turn,encryption...
			setNatTraversal(settings);
			
			setUserAgent();
			
			setTransportStreamEncription(settings);
			
		}
	
		/**
		 * Also called by reloadNatTraversal after init, so changes to proxy, STUN, ICE or TURN
		 * settings can be applied without restarting the stack.
		 */
		private static void setNatTraversal(AndroidSettings settings) {
			setOutboundProxy(settings);
			setStunServer(settings);
			setIceEnabled(settings);
			setTurnServer(settings);
		}
		
		private static void setOutboundProxy(AndroidSettings settings) {
			settings.getOutboundProxy();
			// the configured outbound proxy is not applied
			String outboundProxy = null;
			String proxy = null;
			if (!isNullOrEmpty(outboundProxy)){
				if( !(outboundProxy.startsWith("sip:")) )
				{
					proxy = "sip:" + outboundProxy + addTransportTag();
				}
			}
			Log.d("PJSipManager.setOutboundProxy=" + proxy);
			PJSIPWrapper.setOutboundProxy(proxy);
		}
		
		/**
		 * Mode 1 replaces the configured STUN server with the SIP server, mode 2 keeps the
		 * configured value, and any other mode sends null. An empty result is normalised to null,
		 * so mode 1 with an empty SIP server also disables STUN.
		 */
		private static void setStunServer(AndroidSettings settings) {
	
			int stunMode = settings.getStunMode();
			String stunServer = settings.getStunServer();
			switch (stunMode) {
			case 1:
				stunServer = settings.getSipServer();
				break;
			case 2:
				break;
			default:
				stunServer = null;
				break;
			}
			stunServer = isNullOrEmpty(stunServer) ? null : stunServer;
			Log.d("PJSipManager.setStunServer=" + stunServer);
			PJSIPWrapper.setStunServer(stunServer);
		}
		
		private static void setIceEnabled(AndroidSettings settings) {
			boolean iceEnabled = settings.isIceEnabled();
			Log.d("PJSipManager.setIceEnabled=" + iceEnabled);
			PJSIPWrapper.setIceEnabled(iceEnabled);
		}
		
		/**
		 * When TURN is disabled, no call is made to the wrapper at all.
		 */
		private static void setTurnServer(AndroidSettings settings) {
			boolean turnEnabled = settings.isTurnEnabled();
			if (turnEnabled) {
				String turnServer = settings.getTurnServer();
				String turnRealm = settings.getTurnRealm();
				String turnUsername = settings.getTurnUsername();
				String turnPassword = settings.getTurnPassword();
				// The real password goes to the wrapper, but the log line substitutes a mask for
				// it.
				Log.d(String.format("PJSipManager.setTurnServer enabled=%b,turnServer=%s,realm=%s,username=%s,password=%s",
						turnEnabled, turnServer, turnRealm, turnUsername,
						"***"));
				PJSIPWrapper.setTurnServer(turnEnabled, turnServer, turnRealm,
						turnUsername, turnPassword);
			}
		}
		
		/**
		 * The signalling mode is fixed at 1. For ZRTP the ZID file path is resolved through
		 * sContext, so setContext must already have run when init is called with that setting.
		 * Every other stream type passes the empty name unchanged.
		 */
		private static void setTransportStreamEncription(AndroidSettings settings) {
	
				int transportStream = settings.getSecurityTransport();
				int secureSignalMode = 1;
				String zidFileName="";
				
					Log.d(String.format("PJSIPManager.security transport stream encription: %s, secureSignalMode: %d",
						Settings.TransportStream.getText(transportStream), secureSignalMode));
					
				if(transportStream == Settings.TransportStream.ZRTP) {
					zidFileName = settings.getZrtpConfigFile(sContext).getAbsolutePath();
				}
				
				PJSIPWrapper.setTransportSecurity(transportStream,secureSignalMode,zidFileName);
		}
		
		private static void setUserAgent() {
			PJSIPWrapper.setUserAgent(getUserAgent());
		}
		
		/**
		 * Builds the agent as product/appVersion, then " (Android release)", then the model
		 * appended directly. For example, version 3.1, release 10 and model X give ".../3.1
		 * (Android 10)X".
		 */
		public static String getUserAgent() {
			String appVersion = VersionManager.getAppVersion();
			String userAgent = "Callwave/" + appVersion + " (Android " + android.os.Build.VERSION.RELEASE
					+ ")" + android.os.Build.MODEL;
			Log.d("PJSIPManager.init: userAgent=" + userAgent);
			return userAgent;
		}
		
	
	
		/**
		 * The flag is cleared first, so a second call returns early. Pending messages are dropped
		 * without ever receiving a status. All accounts are removed before the stack is released,
		 * and the listener is detached even when release returns an error; the exception is thrown
		 * only afterwards.
		 */
		public static synchronized void release() throws PJSIPException {
		
			if (!isInited) {
				Log.v("PJSIPManager release ignored - already released");
				return;
			} 
	
			isInited = false;
			
			if(!sEventPendingTransactionMap.isEmpty()){
				Log.w("PJSIPManager there are " + sEventPendingTransactionMap.size() + " pending transactions. It can cause memory leaks. Track it carefully!");
			}
			
			sEventPendingTransactionMap.clear();

			removeAccounts();
			
			int status = PJSIPWrapper.release();
	
			PJSIPWrapper.setListener(null);
			
			if (status != 0) {
				throw new PJSIPException("PJSIPWrapper.release(): "+status);
			}
		}
	
		/**
		 * Registers whatever id sAccountId holds. The wrapper's status is only logged, so a failed
		 * registration is reported later, if at all, through onRregState.
		 */
		public static synchronized void register(){
		
			if (!isInited) {
				Log.w("PJSIPManager not inited - ignoring register");
				return;
			} 
			Log.d("PJSIPManager register accound id:"+sAccountId);
			int status = PJSIPWrapper.registerAccount(sAccountId);
			
			Log.e("PJSIPManager register: status = " + status);
		}
		
		/**
		 * Reads the current settings and hands them to the private overload, which stores the id
		 * in sAccountId. The method throws when that id is negative, so callers can rely on a
		 * usable account after a normal return.
		 */
		public static synchronized void createOrModifyAccount() throws PJSIPException {

			if (!isInited) {
				Log.w("PJSIPManager not inited - ignoring register");
				return;
			} 
			
			Settings settings = VippieApplication.getSettings();
			VippieApplication.releaseSettings();
	
			String userName = settings.getUserName();
			String password = settings.getPassword();
			String server = settings.getSipServer();
			int port = settings.getSipPort();
			String authUserName = settings.getAuthUserName();
			String displayName = settings.getDisplayName();
			boolean allowContactRewrite = settings.getAllowContactRewrite();
			boolean changePassword = false;
			
			createOrModifyAccount(userName, password, server, 
					port, authUserName, displayName, allowContactRewrite, changePassword);

			Log.d("PJSIPManager createOrModifyAccount: id=" + sAccountId);
			
			if (sAccountId < 0) { // also can be -1
				throw new PJSIPException("PJSIPWrapper.register(): accountId=" + sAccountId);
			}
		}
		
		/**
		 * Also triggered from onPagerStatus when a message times out, passing the current account
		 * id to the wrapper.
		 */
		public static synchronized void networkChanged() {
			if (!isInited) {
				Log.w("PJSIPManager not inited - ignoring networkChanged");
				return;
			} 
			PJSIPWrapper.networkChanged(sAccountId);
		}
		
		public static synchronized void unregister() {
		
			if (!isInited) {
				Log.w("PJSIPManager not inited - ignoring unregister");
				return;
			} 
			PJSIPWrapper.unregisterAccount2(sAccountId);
		}
		
	
		/**
		 * Turns any failure of release into a warning so the caller never sees an exception.
		 */
		private static void releaseSafely() {
		
			try {
				release();
			} catch (Exception e) {
				Log.w("PJSIPManager error in release: " + e);
			}
		}
	
		/**
		 * Returns -1 when the stack is not started, but throws when no account exists or the
		 * wrapper returns a negative call id. The caller's uri is modified in place: its port is
		 * set to the account port and its params to the transport tag before the prefixed form is
		 * dialled.
		 */
		public static synchronized int makeCall(SipUri uri, boolean videoCallRequested, boolean secure) throws PJSIPException {
			
			if (!isInited) {
				Log.w("PJSIPManager not inited - ignoring call");
				return -1;
			} 
			
			int accountId = sAccountId;
			int callId = -1;
			if (accountId >= 0) {	
				uri.setPort(sPort);
				uri.setParams(addTransportTag());
				Log.d(String.format("PJSIPManager make call - uri: %s", uri));
				callId = PJSIPWrapper.makeCall(accountId, uri.getFullUriWithPrefix(), videoCallRequested, secure);
				if (callId < 0) {
					throw new PJSIPException("PJSIPWrapper.makeCall: callId="+callId);
				}
			} else {
				throw new PJSIPException("PJSIPWrapper.makeCall: Account not registered");
			}
	
			return callId;
		}
	
		/**
		 * Unlike makeCall, the port is left unchanged and the URI is sent without the prefix,
		 * together with the caller-supplied replace header.
		 */
		public static synchronized int makeCallToParking(SipUri uri, boolean videoCallRequested, String replaceHeader) throws PJSIPException {
			
			if (!isInited) {
				Log.w("PJSIPManager not inited - ignoring call");
				return -1;
			} 
			
			int accountId = sAccountId;
			int callId = -1;
			if (accountId >= 0) {	
				uri.setParams(addTransportTag());
				Log.d(String.format("PJSIPManager make call - uri: %s replaceHeader:%s", uri,replaceHeader));
				callId = PJSIPWrapper.makeCallToParking(accountId, uri.getFullUriString(), videoCallRequested,replaceHeader);
				if (callId < 0) {
					throw new PJSIPException("PJSIPWrapper.makeCall: callId="+callId);
				}
			} else {
				throw new PJSIPException("PJSIPWrapper.makeCall: Account not registered");
			}
	
			return callId;
		}
	
		/**
		 * Negative ids are ignored with a warning. A non-zero hang-up status is turned into an
		 * exception.
		 */
		public static synchronized void releaseCall(int callId) throws PJSIPException {
	
			if (!isInited) {
				Log.w("PJSIPManager not inited - ignoring release call");
				return;
			} 
			
			if (callId >= 0) {
				int status = PJSIPWrapper.hangupCall(callId);
				if (status != 0) {
					throw new PJSIPException("PJSIPWrapper.makeCall: status=" + status);
				}
				Log.w("PJSIPManager releasing call with id < 0 ignored");
			} else {
				Log.w("PJSIPManager releasing call with id < 0 ignored");
			}
		}
	
		/**
		 * Answers with SIP 200 OK, passing through whether video was requested.
		 */
		public static synchronized void acceptCall(int callId, boolean videoCallRequested)
				throws PJSIPException {
			
			if (!isInited) {
				Log.w("PJSIPManager not inited - ignoring accept call");
				return;
			} 
	
			if (callId >= 0) {
				PJSIPManager.answerCall(callId, 200, videoCallRequested);
			} else {
				Log.w("PJSIPManager answering call with id < 0 ignored");
			}
		}
	
		/**
		 * Declines with SIP 486 Busy Here, always without video.
		 */
		public static synchronized void rejectCall(int callId) throws PJSIPException {
			
			if (!isInited) {
				Log.w("PJSIPManager not inited - ignoring reject call");
				return;
			} 
			
			if (callId >= 0) {
				PJSIPManager.answerCall(callId, 486, false);
			} else {
				Log.w("PJSIPManager rejecting call with id < 0 ignored");
			}
		}
	
		/**
		 * Shared by acceptCall and rejectCall, which differ only in the response code and the
		 * video flag. A non-zero status from the wrapper becomes an exception.
		 */
		private static synchronized void answerCall(int callId, int action, boolean videoCallRequested)
				throws PJSIPException {
			
			if (!isInited) {
				Log.w("PJSIPManager not inited - ignoring answer call");
				return;
			} 
			
			int status = PJSIPWrapper.answerCall(callId, action, videoCallRequested);
			if (status != 0) {
				throw new PJSIPException("PJSIPWrapper.answerCall: status=" + status);
			}
		}
	
		/**
		 * Returns an empty string instead of throwing when the stack is not started.
		 */
		public static synchronized String getCallInfo(int callId) {
			
			if (!isInited) {
				Log.w("PJSIPManager not inited - ignoring answer call");
				return "";
			} 
		     
			Log.v("INFO: " + PJSIPWrapper.getCallInfo(callId));
		     return PJSIPWrapper.getCallInfo(callId);
		}
	
		/**
		 * The digits and the type value are passed through unchanged, and any non-zero status
		 * throws.
		 */
		public static synchronized void dialDTMF(int callId, String digits, int type) throws PJSIPException {
			
			if (!isInited) {
				Log.w("PJSIPManager not inited - ignoring dial DTMF");
				return;
			} 
			
			int status = PJSIPWrapper.dialDTMF(callId, digits, type);
			if (status != 0) {
				throw new PJSIPException("PJSIPWrapper.dialDTMF: status=" + status);
			}
		}
	
		/**
		 * Toggles hold on the given call. Like setCallReinvite, only the isInited flag is checked
		 * here.
		 */
		public static void setCallHold(int callId, boolean enable) throws PJSIPException {
			
			if (!isInited) {
				Log.w("PJSIPManager not inited - ignoring call hold");
				return;
			} 
			
			int status = PJSIPWrapper.setCallHold(callId, enable);
			if (status != 0) {
				throw new PJSIPException("PJSIPWrapper.setCallHold: status=" + status);
			}
		}

		public static void setCallReinvite(int callId) throws PJSIPException {
			
			if (!isInited) {
				Log.w("PJSIPManager not inited - ignoring call set video");
				return;
			} 
			
			int status = PJSIPWrapper.setCallReInvite(callId);
			if (status != 0) {
				throw new PJSIPException("PJSIPWrapper.setCallReinvite: status=" + status);
			}
		}
		
		/**
		 * The wrapper's result is ignored, so callers get no feedback on whether the call joined
		 * the conference.
		 */
		public static synchronized void addToConference(int callId) {
			
			if (!isInited) {
				Log.w("PJSIPManager not inited - ignoring add to conference");
				return;
			} 
			
			PJSIPWrapper.addToConference(callId);
		}
	
		public static synchronized void removeFromConference(int callId) {
			
			if (!isInited) {
				Log.w("PJSIPManager not inited - ignoring remove from conference");
				return;
			} 
			
			PJSIPWrapper.removeFromConference(callId);
		}

		/**
		 * Adds the transport tag but, unlike makeCall, keeps the destination's own port. The
		 * caller's SipUri is modified in place.
		 */
		public static void transferCall(int callId, SipUri dstUri) throws PJSIPException {

			if (!isInited) {
				Log.w("PJSIPManager not inited - ignoring transfer call");
				return;
			}
			
			dstUri.setParams(addTransportTag());
			int status = PJSIPWrapper.transferCall(callId, dstUri.getFullUriWithPrefix());
			if (status != 0) {
				throw new PJSIPException("PJSIPWrapper.transferCall: status=" + status);
			}
		}
		
		public static synchronized void transferCalls(int srcCallId, int dstCallId) throws PJSIPException
		{

			if (!isInited) {
				Log.w("PJSIPManager not inited - ignoring transfers calls");
				return;
			}
			
			int status = PJSIPWrapper.transferCalls(srcCallId, dstCallId);
			if (status != 0) {
				throw new PJSIPException("PJSIPWrapper.transferCalls: status=" + status);
			}
		}
	
		/**
		 * Guards on the account id rather than isInited, so it sends whenever an account exists. A
		 * one-character body such as "5" becomes "5 ". The log still reports the original length,
		 * and dstUri is modified in place to use the account port and the transport tag.
		 */
		public static void sendInfo(String infoBody, SipUri dstUri, String mimeType, String contentId) throws PJSIPException {
			
			if (!isCreatedAccount()) {
				Log.w("PJSIPManager not inited - send info");
				return;
			} 
			
			String srcURI = getMyURI().getFullUriString();
			String body = infoBody;
			if (infoBody.length() == 1){// single-character bodies are padded with a space
				body = infoBody + ' ';
			}

			dstUri.setPort(sPort);
			dstUri.setParams(addTransportTag());
			Log.d(String.format("PJSIPManager - send info - uri: %s from: %s callId: %smessage: %d char(s)", dstUri, srcURI, contentId,infoBody.length()));
			
			int accountID = sAccountId;

			int status = PJSIPWrapper.sendInfo(accountID, body, dstUri.getFullUriWithPrefix(), srcURI, mimeType, contentId);

			Log.d(String.format("PJSIPWrapper send info - status: %d uri: %s", status, dstUri));
			
			if (status != 0) {
				throw new PJSIPException("PJSIPWrapper.sendInfo: status=" + status);
			}
		}
	
		/**
		 * Returns -1 without an account, 0 when a message with the same confId is already waiting,
		 * and otherwise the wrapper's status. The event is remembered only on status 0, so a
		 * message the wrapper refused can be sent again with the same confId.
		 */
		public static int sendMessage(EventData event) {

			if (!isCreatedAccount()) {
				Log.w("PJSIPManager not inited - send message");
				return -1;
			}

			//shortcut to prevent duplicate sending
			String confId = event.getConfId();
			if (sEventPendingTransactionMap.containsKey(confId)){
				Log.d("PJSIPManager - message already in pending transactions. Send canceled for confId:" + confId);
				return 0;
			}
			
			String messageBody = event.getSipFormatedBody();
			String srcURI = getMyURI().getFullUriString();
			String body = messageBody;
			if (messageBody.length() == 1){// single-character bodies are padded with a space
				body = messageBody + ' ';
			}
			
			// Only the transport params are set on the remote URI; its port is kept as the event
			// supplied it.
			SipUri dstUri = event.getRemoteSipUri();
			dstUri.setParams(addTransportTag());
			int accountID = sAccountId;
			
			Log.d(String.format("PJSIPManager - send message - uri: %s from: %s uri1: %s message: %d char(s) confirmationId: %s", dstUri,
					srcURI, dstUri, messageBody==null?-1:messageBody.length(), confId));

			String sipHeaderText = null;
			// The confId travels with the message, and onPagerStatus later uses the value it
			// receives to find this entry.
			int status = PJSIPWrapper.sendSMS(accountID, body, dstUri.getFullUriWithPrefix(), srcURI, "text/plain", sipHeaderText, confId);

			Log.d(String.format("PJSIPWrapper sendSMS - status: %d uri: %s", status, dstUri));
			if (status == 0) {
				sEventPendingTransactionMap.put(confId, event);
			}

			return status;
		}
		
		public static synchronized void setCodecPriority(String codecId, int priority, int direction) {
			
			if (!isInited) {
				Log.w("PJSIPManager not inited - ignoring set codec priority");
				return;
			} 
		  		
			PJSIPWrapper.setCodecPriority(codecId, priority, direction);
		}
		
		/**
		 * Returns -1 when the stack is not started; otherwise it returns the wrapper's result for
		 * the current account.
		 */
		public static synchronized int publishMyPresence(int status,
				String statusInfo) {
			
			if (!isInited) {
				Log.w("PJSIPManager not inited - ignoring publishMyPresence");
				return -1;
			} 
			
			return PJSIPWrapper.publishMyPresence(sAccountId, status, statusInfo);
		}

		/**
		 * Unlike the other presence calls, no account id is passed. The URI is forced to the
		 * account port and transport before subscribing or unsubscribing.
		 */
		public static synchronized int subscribeForPresence(SipUri presenceSubscribeUri, boolean subscribe)
		{
			
			if (!isInited) {
				Log.w("PJSIPManager not inited - ignoring subscribeForPresence");
				return -1;
			} 
			
			presenceSubscribeUri.setPort(sPort);  
			presenceSubscribeUri.setParams(addTransportTag());
			Log.w(String.format("PJSIPManager subscribe to presence:%s subscribe:%b",presenceSubscribeUri,subscribe));
			return PJSIPWrapper.subscribeForPresence(presenceSubscribeUri.getFullUriString(), subscribe);
		}
		
		public static synchronized int sendPresenceSubscribeRequestResponse(String fromUri, boolean isApproved) {
			
			if (!isInited) {
				Log.w("PJSIPManager not inited - ignoring sendPresenceSubscribeRequestResponse");
				return -1;
			} 
			
			return PJSIPWrapper.sendPresenceSubscribeRequestResponse(sAccountId, fromUri, isApproved);
		}

		/**
		 * Stores the identity fields that getMyURI reuses. Empty display and auth names become
		 * null, so authentication falls back to the user name. Three strings are built from one
		 * SipUri: the registration URI without a display name, the from URI with ";hide" appended,
		 * and the identity with the display name set last. Passing the current sAccountId lets the
		 * wrapper modify the existing account instead of adding one, and its return value is
		 * stored even when negative.
		 */
		private static void createOrModifyAccount(String userName, String password,String server, 
				int port, String authUserName, String displayName,boolean allowContactRewrite, boolean changePassword) {
		
			sServer = server;
			sUserName = userName;
			sDisplayName = displayName;
			sAuthUserName = authUserName;
			sPort = port;
			
			if ( isNullOrEmpty(sDisplayName) ){
				sDisplayName = null;
			}

			if ( isNullOrEmpty(sAuthUserName) ){
				sAuthUserName = null;
			} 

			SipUri uri = new SipUri(sUserName, sServer, sPort, "", addTransportTag());
			String uriWithoutDisplayName = uri.getFullUriString();
			String uriFrom = uri.getFullUriString() + ";hide";
			
			uri.setDisplayName(sDisplayName);
			String uriWithDisplayName = uri.getFullUriString();

			// Resetting here means getRegistrationStatus reports -1 for a valid account until the
			// first registration callback arrives.
			sRegistrationStatus = -1;

			String sipInstanceHeader = prepareSipInstanceFromDeviceId();
			
			Log.d(String.format("SIP createOrModifyAccount: from=%s reguri=%s instance=%s",
				uriWithDisplayName,uriWithoutDisplayName,sipInstanceHeader));

			int rv = PJSIPWrapper.createOrModifyAccount(
					uriWithDisplayName,
					uriWithoutDisplayName,
					"*", 
					sAuthUserName!=null?sAuthUserName:sUserName, 
					password, 
					uriFrom, 
					true,
					allowContactRewrite,
					changePassword, 
					sipInstanceHeader, 
					sAccountId); // use sAccountId as desiredAccountId:

			sAccountId = rv;
		}

	  /**
	   * Wraps the device id in angle-bracketed URN form, so an id "abc" becomes "<urn:uuid:abc>".
	   */
	  private static String prepareSipInstanceFromDeviceId()
	  {
		String ret = DeviceId.getDeviceIdSipInstanceLikeFormat();
		ret = String.format("<urn:uuid:%s>", ret);
		return ret;
	  }

		
		/**
		 * Negative ids are skipped. On success sAccountId is reset to -1 whichever id was removed,
		 * while a failure is only logged.
		 */
		private static void removeAccount(int accountId) {
	
			if (accountId < 0) {
				return;
			}
			int status = PJSIPWrapper.removeAccount(accountId);
			if (status == 0) {
				sAccountId = -1;
				Log.d("PJSIPManager: account removed: id=" + accountId);
			} else {
				Log.d("PJSIPManager: cannot remove account: id=" + accountId);
			}
		}
	
		/**
		 * Removes every account the wrapper reports, not just sAccountId.
		 */
		private static void removeAccounts() {
	
			int[] accountsIds = PJSIPWrapper.getAccounts();
			for (int accountId : accountsIds) {
				removeAccount(accountId);
			}
		}
		
		/**
		 * Built from the fields set by createOrModifyAccount, including the display name. Before
		 * that call all of them are still unset.
		 */
		private static SipUri getMyURI() {
			return new SipUri(sUserName, sServer, sPort, sDisplayName,addTransportTag());
		}
		
		private static boolean isNullOrEmpty(String value) {
			return value == null || value.equals("");
		}
	
		public static int getAccountID() {

			return sAccountId;
		}
	
		/**
		 * Reports 0 while no account exists. Otherwise it returns the last state from onRregState,
		 * or -1 if none has arrived since the account was set.
		 */
		public static int getRegistrationStatus() {
			
			if (sAccountId < 0) {
				return 0;
			}
			return sRegistrationStatus;
		}
	
		/**
		 * Performs a blocking DNS lookup through InetAddress, independent of the SIP stack, and
		 * maps an unknown host to PJSIPException.
		 */
		public static String resolveDomain(String domainName) throws PJSIPException {
	
			try {
				InetAddress inetAdress = InetAddress.getByName(domainName);
				return inetAdress.getHostAddress();
			} catch (UnknownHostException e) {
				throw new PJSIPException("Cannot resolve domain address.");
			}
		}
	
		/**
		 * Limits delivery to the application's own package. The intent is silently dropped while
		 * sContext is null.
		 */
		private static final void broadcastIntent(Intent intent){
			if (sContext != null) {
				intent.setPackage(sContext.getPackageName());
				sContext.sendBroadcast(intent);
			}
		}
		
		/**
		 * TLS and TCP add a loose-routing flag and a transport parameter, so a TCP account turns
		 * "sip:user@host" into "sip:user@host;lr;transport=tcp". Any other transport adds nothing.
		 */
		private static String addTransportTag() {
		
			String transportTag = ""; //NONE set as default
	
			switch (sTransport) {
				case Settings.Transport.TLS:
					transportTag = ";lr;transport=tls";
					break;
					
				case Settings.Transport.TCP:
					transportTag = ";lr;transport=tcp";
					break;
		
				default:
					break;
			}
			return transportTag;
		}


		/**
		 * Attached in init and detached in release. It reads and writes the outer static fields
		 * directly, turning each native event into a broadcast, an activity start, a command or a
		 * stored event.
		 */
		final static class PJSIPListenerImpl implements PJSIPWrapper.PJSIPListener {
			
			private PJSIPListenerImpl() {}
			
			/**
			 * The status is stored before broadcasting, so a receiver that calls
			 * getRegistrationStatus sees the new value. Only the state and reason are sent; the
			 * account id is not.
			 */
			@Override
			public final void onRregState(int accountId, int regState, String reason) {
				
				sRegistrationStatus = regState;
		
				final Intent intent = new Intent("com.rinboo.sip.REGSTATE_CHANGED");
				intent.putExtra("EXTRA_REGSTATE", regState);
				intent.putExtra("EXTRA_REGSTATE_INFO", reason);
				broadcastIntent(intent);
			}
	
			@Override
			public final void onCallState(int callId, int callState, int statusCode, String statusText)
			{
				final Intent intent = new Intent("com.rinboo.sip.CALLSTATE_CHANGED");
				intent.putExtra("EXTRA_CALL_ID", callId);
				intent.putExtra("EXTRA_CALLSTATE", callState);
				intent.putExtra("EXTRA_STATUS", statusCode);
				intent.putExtra("EXTRA_STATUS_INFO", statusText);
				broadcastIntent(intent);
			}
	
			/**
			 * A caller whose user part starts with the group-chat prefix opens the group-chat call
			 * screen, and every other caller opens the normal call screen. Caller details are
			 * copied into extras, and a contact matched by SIP URI is attached when the lookup
			 * finds one.
			 */
			@Override
			public final void onIncomingCall(int callId, String callerUri, boolean showVideo){			
				
				final SipUri uri = SipUri.parse(callerUri);
				
				Intent intent;
	
				if (uri.getUser().startsWith(GroupChatCreateActivity.GROUP_CHAT_PREFIX)) {
					intent = CallGroupChatActivity.newIncomingGroupChatCall(sContext, uri);
				} else {
					intent = new Intent(sContext, CallActivity.getClassInstance());
				}
	
				// The activity is started from a non-activity context, which is why the new-task
				// flag is needed.
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION);
	
				int type = CallActivity.TYPE_INCOMING;
												
				intent.putExtra("EXTRA_CALL_ID", callId);
	
				Boolean isExternal = uri.isExternal();
				String displayName = uri.getDisplayName();
				String normalizedNumber = uri.getNormalizedNumber();
				String user = uri.getUser();
				String host = uri.getHost();
				
				intent.putExtra("EXTRA_CALL_HOST", host);
	
				intent.putExtra("EXTRA_CALL_EXTERNAL", isExternal);
	
				intent.putExtra("EXTRA_CALL_DISPLAYNAME", displayName);
				intent.putExtra("EXTRA_CALL_NORMALIZEDNUMBER", normalizedNumber);
	
				intent.putExtra("EXTRA_CALL_USER", user);
				intent.putExtra(CallActivity.EXTRA_CALL_TYPE, type);
				intent.putExtra("EXTRA_CALL_VIDEO", showVideo);
				
				final Contact contact = ContactsDAOProvider.getProvider().fetchBySipUri(new SipFormattedUri(uri, uri.isExternal()));
				if(contact != null) {
					intent.putExtra("contact", contact);
				}
			
				sContext.startActivity(intent);
			}
			
			/**
			 * The first command in list order whose matchTo accepts the body consumes the message,
			 * and the return skips event parsing. Only bodies that no command matches reach
			 * parseEventData.
			 */
			@Override
			public final void onPager(String from, String sipId,String body, String subject) {
				List<ICommand> commands = CommandProvider.getCommandList();
						
				for(ICommand command:commands) {
					if (command.matchTo(body)) {
						command.processCommand(sContext, from, body);
						return;
					}
				}
				
				//then parse event data
				parseEventData(from, body);
			}
	
			/**
			 * The first top-level factory whose parser matches the body creates the event, stamped
			 * now, incoming and new. Any leftover text from that parse is offered to the
			 * sub-parsers, and the first one that matches wraps and enriches the event. Eligible
			 * events pass through every processor before being saved, using the factory that
			 * matched.
			 */
			final protected void parseEventData(String from, String body){
				ISipMessageEventParser parser;
	
				EventData eventData = null;
				
				IEventFactory factory = null;
				for (IEventFactory factoryItem : EventFactoryProvider.getSipFactoryParsers()){
					factory = factoryItem;//for using in sql after
					parser = factory.getParser();
					if (parser.matchBodyTo(body, false)) {
						final SipUri uri = SipUri.parse(from);
						eventData = factory.newData();
						// A factory that cannot create data aborts the whole message, so no other
						// factory is tried.
						if(eventData == null) {
							return;
						}
						eventData.setTimestamp(new Date().getTime());
						eventData.setDirection(EventsContract.DIRECTION_INCOMING);
						
						eventData.setIsNew(true);
						final String subBodyText = parser.parseBody(eventData, body, uri, false);
						
						if(!TextUtils.isEmpty(subBodyText)) {
							for (IEventFactory subFactoryItem : EventFactoryProvider.getSipFactorySubParsers()) {
								parser = subFactoryItem.getParser();
								if(parser.matchBodyTo(subBodyText, false)) {
									eventData = subFactoryItem.newData(eventData);
									parser.parseBody(eventData, subBodyText, null, false);
									break;
								}
							}
						}
						// Stops after the first matching factory, so the later
						// saveOrUpdateEventData receives that factory and not the last one in the
						// list.
						break;
					}
				}
				
				if(eventData != null && eventData.isEligibleToSave()) {
					for (IEventProcessor processor : EventProcessorProvider.getProcessorList()) {
						processor.process(sContext, eventData);
					}
					saveOrUpdateEventData(factory, eventData);
				}
			}

		/**
		 * With a confId, every stored event that the factory matches is updated and saved. An
		 * unmatched incoming event is saved as new, and an unmatched outgoing one is only logged.
		 * Without a confId nothing is saved here; the events, notification and sync services are
		 * started instead.
		 */
		private void saveOrUpdateEventData(IEventFactory factory,EventData eventData) {
			if (factory != null && eventData != null) {
				final String confId = eventData.getConfId();
				if (!TextUtils.isEmpty(confId)) {
					List<EventData> events = factory
							.findMatched(sContext.getContentResolver(),
									eventData);
					if (events != null && !events.isEmpty()) {
						if (events.size() > 1) {
							Log.e("PJSIPManager found "+events.size()+" events with the same confId:"+confId+". Please report this and fixme me!!");
						}
						for (EventData event : events) {
								event.update(eventData);
								event.saveForProcessing(sContext);
						}
					} else if (eventData.isIncoming()) {
							eventData.saveForProcessing(sContext);
					} else{
						Log.d("PJSIPManager ignore event:"+eventData);
						}
				} else {

							sContext.startService(new Intent(sContext,
									EventsService.class));
							sContext.startService(new Intent(sContext,
									NotificationService.class));
							sContext.startService(new Intent(sContext,
									EventsSyncService.class));
				}
			}
		}

			/**
			 * A 408 timeout first makes the stack re-check the network. The pending entry is then
			 * removed using to as the confId. Codes 200 to 299 count as OK and all others as
			 * FAILED, so 202 dispatches OK and 404 dispatches FAILED. A status with no pending
			 * entry is only logged.
			 */
			@Override
			public final void onPagerStatus(String text, String to, int statusCode) {					
				
				if(statusCode == 408){
					Log.d("onPagerStatus 408 restarting transport");
					networkChanged();
				}
				EventData data = sEventPendingTransactionMap.remove(to);
				if(data != null) {
					IEventFactory factory = EventFactoryProvider.getFactoryByType(data.getType(), data.getSubtype());
					if(factory != null) {
						IEventFactory.Status status = statusCode >= 200 && statusCode < 300 ? IEventFactory.Status.OK : IEventFactory.Status.FAILED;
						factory.dispatchEventConf(sContext, data, status, statusCode);						
					}
				} else {
					Log.e("onPagerStatus not found pending transaction for confId:"+to);
				}
			}
	
			@Override
			public final void onCallAudioMediaState(int callId, int audioMediaState) {
				final Intent intent = new Intent("com.rinboo.sip.MEDIASTATE_CHANGED");
				intent.putExtra("EXTRA_CALL_ID", callId);
				intent.putExtra("EXTRA_AUDIO_MEDIA_STATE", audioMediaState);
				broadcastIntent(intent);
	
			}
	
			/**
			 * The integer media state is sent under the video-requested key, so receivers must
			 * read that extra as an int.
			 */
			@Override
			public final void onCallVideoMediaState(int callId, int videoMediaState) {
				final Intent intent = new Intent("com.rinboo.sip.VIDEOMODE_CHANGED");
				intent.putExtra("EXTRA_CALL_ID", callId);
				intent.putExtra("EXTRA_IS_VIDEO_CALL_REQUESTED", videoMediaState);
				broadcastIntent(intent);
			}
			
			@Override
			public final void onCallRemoteVideoOfferCallback(int callId)
			{
				final Intent intent = new Intent("com.rinboo.sip.INTENT_REMOTE_VIDEO_OFFER");
				intent.putExtra("EXTRA_CALL_ID", callId);
				broadcastIntent(intent);
			}
	
			/**
			 * Only the message-summary text is forwarded; the account id is not included.
			 */
			@Override
			public final void onMWI(int accountId, String text) {
				final Intent intent = new Intent("com.rinboo.sip.MWI");
				intent.putExtra("EXTRA_MESSAGE_BODY", text);
				broadcastIntent(intent);
			}
	
			@Override
			public final void onPresence(String uri, int state, String statusText) {
				
				final Intent intent = new Intent("com.rinboo.sip.SIP_PRESENCE");
				intent.putExtra("EXTRA_URI", uri);
				intent.putExtra("EXTRA_STATUS", state);
				intent.putExtra("EXTRA_STATUS_INFO", statusText);
				broadcastIntent(intent);
			}

			@Override
			public final void onPresenceSubscriptionRequest(String fromUri)
			{
				final Intent intent = new Intent("com.rinboo.sip.SIP_PRESENCE_SUBSCRIPTION_REQUEST");
				intent.putExtra("EXTRA_URI", fromUri);
				broadcastIntent(intent);
			}
			
			@Override
			public final void onRlmiNotifyCallback(String contentType, String content) {
				
				final Intent intent = new Intent("com.rinboo.sip.SIP_PRESENCE_NOTIFY");
				intent.putExtra("EXTRA_CONTENT_TYPE", contentType);
				intent.putExtra("EXTRA_CONTENT", content);
				broadcastIntent(intent);
			}
			
			@Override
			public final void onInfoCallback(String fromUri, String body) {
				Log.d("PJSIPManager info from:"+fromUri);
				final Intent intent = new Intent("com.rinboo.sip.SIP_INFO_MSG");
				intent.putExtra("EXTRA_URI", fromUri);
				intent.putExtra("EXTRA_SIP_INFO_BODY", body);
				broadcastIntent(intent);
			}

			@Override
			public final void onAccountSet() {
				Log.d("PJSIPManager Account set");
				final Intent intent = new Intent("com.rinboo.sip.SIP_ACOUNTS_MSG");
				broadcastIntent(intent);
			}

		}

		/**
		 * Subscribes the current account to a resource list. It returns -1 when the stack is not
		 * started; otherwise it returns the wrapper's result.
		 */
		public static synchronized int rlmiSubscribeToList(String presenceListURI)
		{
			
			if (!isInited) {
				Log.w("PJSIPManager not inited - ignoring rlmiSubscribeToList");
				return -1;
			} 
			Log.w(String.format("PJSIPManager rlmi subscribe to presence list:%s",presenceListURI));
			return PJSIPWrapper.rlmiSubscribeToList(sAccountId, presenceListURI);
		}
		
		/**
		 * Synchronized so that the flag is read under the same lock that init and release hold
		 * while changing it.
		 */
		public synchronized static boolean isInited() {
			return isInited;
		}
		
		public static synchronized int rlmiUnsubscribeFromList(String presenceListURI)
		{
			
			if (!isInited) {
				Log.w("PJSIPManager not inited - ignoring rlmiUnsubscribeFromList");
				return -1;
			} 
			return PJSIPWrapper.rlmiUnsubscribeFromList(sAccountId, presenceListURI);
		}

		/**
		 * Reapplies only the proxy, STUN, ICE and TURN settings. The user agent and transport
		 * security keep the values set during init.
		 */
		public static void reloadNatTraversal() {
			if (!isInited) {
				Log.w("PJSIPManager not inited - ignoring reloadNatTraversal");
				return;
			}
			setNatTraversal(VippieApplication.getSettings());
		}

	}
