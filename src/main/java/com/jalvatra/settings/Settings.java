/*
 * Gives read and write access to the account credentials and the SIP server and network options:
 * transport, outbound proxy, STUN, ICE and TURN. It also covers media security, DTMF, presence,
 * push and start-up switches, country data and dialer preferences. The nested classes hold the
 * integer codes for signalling transport and media security and turn them into labels for display.
 * The app reaches an implementation through VippieApplication.getSettings, which caches one
 * instance.
 */
package com.jalvatra.settings;

/**
 * The user's account, SIP and dialer settings.
 */
public interface Settings {

	/** SIP signalling transports: 0 UDP, 1 TCP, 2 TLS. */
	public static class Transport {
		public static final int UDP = 0;
		public static final int TCP = 1;
		public static final int TLS = 2;

		/**
		 * Any code other than TCP or TLS is labelled UDP, including out-of-range values such as 7.
		 */
		public static String getText(int transport) {
			switch (transport) {
			case TCP:
				return "TCP";
			case TLS:
				return "TLS";
			default:
				return "UDP";
			}
		}
	}

	/** Media stream security: 0 plain RTP, 1 optional SRTP, 2 mandatory SRTP, 3 ZRTP. */
	public static class TransportStream {
		public static final int RTP = 0;
		public static final int SRTP_OPTIONAL = 1;
		public static final int SRTP_MANDATORY = 2;
		public static final int ZRTP = 3;

		/**
		 * Unknown codes fall back to RTP, so for example -1 or 9 is shown as RTP.
		 */
		public static String getText(int transportStream) {
			switch (transportStream) {
			case SRTP_OPTIONAL:
				return "SRTP optional";
			case SRTP_MANDATORY:
				return "SRTP mandatory";
			case ZRTP:
				return "ZRTP";
			default:
				return "RTP";
			}
		}
	}

	String getUserName();

	String getPassword();

	String getSipServer();

	int getSipPort();

	String getAuthUserName();

	String getDisplayName();

	void setDisplayName(String displayName);

	boolean getAllowContactRewrite();

	int getTransport();

	String getOutboundProxy();

	int getStunMode();

	String getStunServer();

	boolean isIceEnabled();

	boolean isTurnEnabled();

	String getTurnServer();

	String getTurnRealm();

	String getTurnUsername();

	String getTurnPassword();

	int getSecurityTransport();

	int getDtmfMode();

	boolean isSipPresencePublishEnabled();

	boolean isPushNotificationEnabled();

	boolean getRegisterIconShow();

	boolean autoStartSipManager();

	boolean isSaveIncomingMediaEnabled();

	String getRegistrationNumber();

	void setRegistrationNumber(String number);

	String getCoutryCode();

	String getCoutryIso();

	String getRegionIso();

	String getLastNumberFromDialpad();

	void setLastNumberFromDialpad(String number);

	boolean isButtonsVibrationEnabled();

	void setButtonsVibrationEnabled(boolean enabled);

	boolean isDialpadButtonsToneEnabled();

	void setDialpadButtonsToneEnabled(boolean enabled);

	boolean isCallThruEnabled();

	boolean isContactSyncEnable();

	void setContactSyncEnable(boolean enabled);
}
