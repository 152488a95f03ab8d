package unique.packagename.version;

import java.util.ArrayList;
import java.util.List;

import org.webrtc.PeerConnection;

/**
 * Build-time configuration read through static fields. The boolean, int and String constants here
 * are compile-time constants that Java copies into every class using them, so changing one needs a
 * rebuild of those classes, not only this one.
 */
public class VParameters {
	
	public static final boolean LOGIN_ONLY = false;
		
	/**
	 * The array reference is final, but its elements can still be overwritten at runtime by any
	 * caller.
	 */
	public static final int[] INVITE_FRIENDS_OPTIONS = {0, 1, 2, 3};
	
	/**
	 * Controls the behavior when SIM card is not present. <br>
	 * 0 - WIFI/GSM <br>
	 * 1 - WIFI <br>
	 * 2 - GSM
	 */
	public static final int DEFAULT_PREFERENCE_OFFLINE = 1;
	
	/**
	 * Controls the behavior when user is in WIFI network. <br>
	 * 0 - WIFI/GSM <br>
	 * 1 - WIFI <br>
	 * 2 - GSM
	 */
	public static final int DEFAULT_PREFERENCE_WIFI = 0;
	
	/**
	 * Controls the behavior when user is in GSM network. <br>
	 * 0 - WIFI/GSM <br>
	 * 1 - WIFI <br>
	 * 2 - GSM
	 */
	public static final int DEFAULT_PREFERENCE_GSM = 1;
	
	/**
	 * Prefixes for online and offline numbers<br>
	 * it is used for entering dial number, so that we know how to route call<br>
	 * user can type "int" before the number and it will be routed via offline<br>
	 */
	public static final String PREFIX_ONNET = "";
	public static final String PREFIX_OFFNET = "int";
	
	/**
	 * Registration type configuration.<br>
	 * 0 - register with phone and email<br>
	 * 1 - register with phone only<br>
	 * 2 - register with email only<br>
	 * 3 - register with phone and optional email<br>
	 * 4 - register with phone and optional email (java)<br>
	 */
	public static final int REGISTRATION_TYPE = 3;
	
	/**
	 * TURN server port.
	 */
	public static final String TURN_PORT = "3490";
	
	/**
	 * If true a button to transfer money to other users is visible.
	 */
	public static final boolean TRANSFER_ENABLED = false;
	
	/**
	 * If true a button to enters mobile phone number, prompt for amount (left over) and recharge 
	 */
	public static final boolean MOBILE_TOP_UP_ENABLE = false;
	
	/**
	 * If true a button to call through will be visible in call log tab.
	 */
	public static final boolean CALL_THROUGH_ENABLE = false;
	
	/**
	 * The url for demanded country access numbers.
	 */
	public static final String CALL_THROUGH_ACCESS_NUMS_URL = "http://account.partner.example/access_ani.xml";	
	
	/**
	 * Global enable/disable for free calls.
	 */
	public static final boolean DISABLE_FREE_CALLS = false;
	
	/**
	 * Global enable/disable for free messages.
	 */
	public static final boolean DISABLE_FREE_MSG = false;

	/**
	 * Similar to code in free call settings where user code would be entered.<br>
	 * If set to true user will have an extra button at the top to enter coupon code.<br>
	 * Coupon code will activate free minutes for first call.
	 */
	public static final boolean BONUS_ENABLED = false;
	
	/**
	 * Set to true if this is a customized apk for a third party and they provide custom login.
	 */
	public static final boolean IS_CUSTOM_TOPUP_LOGIN = false;
	
	/**
	 * This flag is global enable and disable for application introduction<br>
	 * If flag is set to TRUE, introduction will be always/the first time shown<br>
	 */
	public static final boolean INTRO_ENABLED = false;	

	/**
	 * Enable block functionality in Incoming call activity<br>
	 * In Settings two settings for block unknown and blocked contacts by default<br>
	 * Also added menu in contacts to block contact
	 */
	public static final boolean ENABLE_BLOCK_CONTATS = false;
	
	/**
	 * Controls if group chat is enabled in the application <br>
	 * Group chat is on/off at global level, no tabs etc...<br>
	 * When this flag is set to false, group icons in contact and on chat window tops will not be shown...<br>
	 */
	public static final boolean GROUP_CHAT_ENABLED = true;
	
	/**
	 * Controls if the Plans feature is enabled in the application <br>
	 */
	public static final boolean PLANS_ENABLED = true;
	
	/**
	 * Controls if the Tell a Friend feature is enabled in the application.
	 */
	public static final boolean TELL_FRIENDS_ENABLED = true;
	
	/**
	 * Controls if the Favorites feature is enabled in the application.
	 */
	public static final boolean FAVORITES_ENABLED = true;
	
	/**
	 * Controls if the webpayments are allowed from inside the application
	 */
	public static final boolean WEB_PAYMENTS_ENABLED = true;

	/**
	 * sip server vippie authorisation flag
	 * in vippie header x-vippie-authorisation is send to the server. 
	 */
	public static final String VIPPIE_AUTHORISATION = "YOUR_AUTHORISATION"; 

	/**
	 * Enable or disable the feedback message
	 */
    public static final boolean SHOW_FEEDBACK_MSG = true;
    
    /**
     * Enable or disable ads via AdMob adds and Rate me dialog
     */
    public static final boolean ADMOB_ENABLED = false;
    
    /**
     * Enable or disable use of Crashlytics service
     */
    public static final boolean CRASHLYTICS_ENABLED = true;
    
    /**
     * Enable or disable use Google Analytics service
     */
    public static final boolean GOOGLE_ANALYTICS_ENABLED = true;
    
    /**
     * Enable or disable use DIDs feature
     */
    public static final boolean DIDS_ENABLED = false;

    /**
     * Use standard Google IAB service
     */
    public static final boolean GOOGLE_IAP_ENABLED = true;
    
    /**
     * user register and register sip user via secure HTTPS
     */
    public static final String VIPPIE_WEB_SERVER = "https://test.acmetel.example/";
    
    /**
     * QR code login server
     */
    public static final String QR_LOGIN_SERVER = "https://qr.service.example/api/Qr";
    
    public static final int SHOW_FEEDBACK_MSG_ON_DAY = 2;
    public static final int SHOW_FEEDBACK_MSG_ON_LAUNCH_NR = 2;
    
    public static final String RECHARGE_URL = "https://www.acmetel.example/api/mobile/authenticate/?key=MD5_HASH_KEY&sip=SIP_LOGIN";
    
    /**
     * This is the same URL as RECHARGE_URL with one extra link parameter, so any change to the
     * base must be made in both.
     */
    public static final String RECHARGE_URL_VOUCHER = "https://www.acmetel.example/api/mobile/authenticate/?key=MD5_HASH_KEY&sip=SIP_LOGIN&link=voucher_recharge";
    
    /**
     * Set it to rise check number request to verify is current number is monitored by vippie
     */
    public static final boolean CHECK_NUMBER_FOR_VIPPIE = false;
    
    public static final String PUSH_C2DM_GOOGLE_ACCOUNT = "YOUR_GCM_SENDER_ID";
    
    public static final String FACEBOOK_APP_ID = "YOUR_FACEBOOK_APP_ID";
    
    public static final String FACEBOOK_LINK_TO_APP = "http://www.acmetel.example/en/download";
    
    public static final String FACEBOOK_LINK_TO_ICON = "";
    
    /**
     * The reference is final but the list is a public mutable ArrayList, so any class can still
     * add or remove servers at runtime. It is filled once by the static block below when the class
     * is initialised, and keeps insertion order.
     */
    public static final List<PeerConnection.IceServer> ICE_SERVER_LIST = new ArrayList<PeerConnection.IceServer>();
    
    static{
    	// All four TCP entries are added before the four UDP entries. The list order is the order
    	// written here, so reordering these lines changes the order in which the servers are
    	// handed over.
    	ICE_SERVER_LIST.add(new PeerConnection.IceServer("stun:stun.l.google.com:19302?transport=tcp"));
    	ICE_SERVER_LIST.add(new PeerConnection.IceServer("stun:stun1.l.google.com:19302?transport=tcp"));
    	ICE_SERVER_LIST.add(new PeerConnection.IceServer("stun:stun2.l.google.com:19302?transport=tcp"));
    	ICE_SERVER_LIST.add(new PeerConnection.IceServer("stun:stun3.l.google.com:19302?transport=tcp"));
    	
    	// These are the same four hosts and port 19302 as above, differing only in the transport
    	// parameter.
    	ICE_SERVER_LIST.add(new PeerConnection.IceServer("stun:stun.l.google.com:19302?transport=udp"));
    	ICE_SERVER_LIST.add(new PeerConnection.IceServer("stun:stun1.l.google.com:19302?transport=udp"));
    	ICE_SERVER_LIST.add(new PeerConnection.IceServer("stun:stun2.l.google.com:19302?transport=udp"));
    	ICE_SERVER_LIST.add(new PeerConnection.IceServer("stun:stun3.l.google.com:19302?transport=udp"));
    }
    
    public static final boolean WEB_INTRO = false;
    
    public static final String REFER_URL = "";
    
    public static final String TRANSFER_URL = "";
    
    public static final String PROVISIONING_SERVER = "";
    
    public static final String PROVISIONING_PROVIDER = "p1";
    
    public static final String ONLINE_SHOP_URL = "https://shop.acmetel.example/osand/";
    
    /**
     * Despite the name, this holds plain text. None of its characters are regex metacharacters, so
     * used as a pattern it matches only this exact prefix and not the code that follows it.
     */
    public static final String SMS_ACTIVATION_CODE_REGEX = "Your Acmetel code is:";

    public static final String SMS_ACTIVATION_CODE_SENDER = "Acmetel";

}
