/*
 * Parses, holds and prints SIP addresses. parse splits a string into user, host, port, display
 * name and parameters, and the constructor turns nulls into empty strings and derives the external
 * flag from the user. The print methods build "sip:" strings through buildAddress, falling back to
 * the configured SIP server when the host is empty. buildFormattedUri hands the address to
 * SipFormattedUri for display and storage. Parcelling writes and reads the fields in one fixed
 * order.
 */
package com.jalvatra.sip;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import unique.packagename.VippieApplication;
import unique.packagename.util.SipNumberConverter;
import unique.packagename.version.VParameters;

/**
 * A SIP address: user, host, port, display name and URI parameters. A user with the off-net
 * prefix marks a number reached through the gateway (external). An empty host stands for the
 * user's SIP server.
 */
public class SipUri implements Parcelable {

	private String mUser;
	private String mHost;
	private int mPort;
	private String mDisplayName;
	private String mParams;
	private boolean mExternal;

	public SipUri(String number) {
		this(number, "", "", "");
	}

	public SipUri(String user, String host, String displayName, String params) {
		this(user, host, 0, displayName, params);
	}

	public SipUri(String user, String host, int port, String displayName, String params) {
		// After this, user, host and params are never null; the display name is kept as given and
		// may be null.
		mUser = user == null ? "" : user;
		mHost = host == null ? "" : host;
		mPort = port;
		mDisplayName = displayName;
		mParams = params == null ? "" : params;
		mExternal = SipNumberConverter.isExternal(mUser);
	}

	/**
	 * Reads "sip:user@host:port;params", the name-addr form "Name" <sip:user@host> and a bare
	 * user or number.
	 */
	public static SipUri parse(String uri) {
		// Calling uri.trim() means a null argument throws NullPointerException. Example: "Desk"
		// <sip:100@h:5060;transport=tcp> gives display name Desk, user 100, host h, port 5060 and
		// params ;transport=tcp.
		String s = uri.trim();
		String displayName = "";
		int lt = s.indexOf('<');
		if (lt >= 0) {
			displayName = s.substring(0, lt).trim();
			if (displayName.length() > 1 && displayName.startsWith("\"") && displayName.endsWith("\""))
				displayName = displayName.substring(1, displayName.length() - 1);
			int gt = s.indexOf('>', lt);
			// When there is no closing '>', the rest of the string is taken as the address.
			s = s.substring(lt + 1, gt < 0 ? s.length() : gt);
		}
		if (s.startsWith("sip:"))
			s = s.substring(4);
		else if (s.startsWith("sips:"))
			s = s.substring(5);
		String params = "";
		int semi = s.indexOf(';');
		if (semi >= 0) {
			// Params keep their leading ';', so buildAddress can append them directly.
			params = s.substring(semi);
			s = s.substring(0, semi);
		}
		String user = s;
		String host = "";
		int port = 0;
		// The last '@' splits user from host, so a user that contains '@' stays whole.
		int at = s.lastIndexOf('@');
		if (at >= 0) {
			user = s.substring(0, at);
			host = s.substring(at + 1);
			int colon = host.indexOf(':');
			if (colon >= 0) {
				try {
					port = Integer.parseInt(host.substring(colon + 1));
				} catch (NumberFormatException e) {
					// A non-numeric port becomes 0, which buildAddress leaves out; the host is
					// still cut at the colon.
					port = 0;
				}
				host = host.substring(0, colon);
			}
		}
		return new SipUri(user, host, port, displayName, params);
	}

	public String getUser() {
		return mUser;
	}

	public String getHost() {
		return mHost;
	}

	public int getPort() {
		return mPort;
	}

	public void setPort(int port) {
		mPort = port;
	}

	public String getDisplayName() {
		return mDisplayName;
	}

	public void setDisplayName(String displayName) {
		mDisplayName = displayName;
	}

	public String getParams() {
		return mParams;
	}

	public void setParams(String params) {
		mParams = params == null ? "" : params;
	}

	public boolean isExternal() {
		return mExternal;
	}

	public void setExternal(boolean external) {
		mExternal = external;
	}

	/** The user as a number for display: "int4860..." and "4860..." give "+4860...". */
	public String getNormalizedNumber() {
		return SipNumberConverter.truncatePrefixesFromDisplayName(mUser);
	}

	public String getGroupChatId() {
		return mUser;
	}

	/** user@host, or the user alone when there is no host. */
	public String getUriString() {
		return TextUtils.isEmpty(mHost) ? mUser : mUser + "@" + mHost;
	}

	/** The address with its display name, as used for accounts and From headers. */
	public String getFullUriString() {
		String address = buildAddress(mUser, getHostOrServer());
		if (TextUtils.isEmpty(mDisplayName))
			return address;
		return "\"" + mDisplayName + "\" <" + address + ">";
	}

	/** The address to dial or send to: an external number gets the off-net prefix. */
	public String getFullUriWithPrefix() {
		String user = mUser;
		// The prefix is added only once: a user that already starts with it is left as it is.
		if (mExternal && !user.startsWith(VParameters.PREFIX_OFFNET))
			user = VParameters.PREFIX_OFFNET + user;
		return buildAddress(user, getHostOrServer());
	}

	private String getHostOrServer() {
		return TextUtils.isEmpty(mHost) ? VippieApplication.getSettings().getSipServer() : mHost;
	}

	/**
	 * An empty user gives sip:host, and a port is written only when positive. Example: user 100,
	 * host h, port 5060 and params ;transport=tcp give sip:100@h:5060;transport=tcp.
	 */
	private String buildAddress(String user, String host) {
		StringBuilder sb = new StringBuilder("sip:");
		if (!TextUtils.isEmpty(user))
			sb.append(user).append('@');
		sb.append(host);
		if (mPort > 0)
			sb.append(':').append(mPort);
		sb.append(mParams);
		return sb.toString();
	}

	public SipFormattedUri getFormattedUri() {
		return buildFormattedUri();
	}

	public SipFormattedUri buildFormattedUri() {
		return new SipFormattedUri(this, mExternal);
	}

	@Override
	public String toString() {
		// Uses the stored host as it is, without the server fallback, and marks external addresses
		// with a suffix.
		return (TextUtils.isEmpty(mDisplayName) ? "" : "\"" + mDisplayName + "\" ")
				+ buildAddress(mUser, mHost) + (mExternal ? " (external)" : "");
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The write order here must match the Parcel constructor below, field for field.
		dest.writeString(mUser);
		dest.writeString(mHost);
		dest.writeInt(mPort);
		dest.writeString(mDisplayName);
		dest.writeString(mParams);
		dest.writeByte((byte) (mExternal ? 1 : 0));
	}

	protected SipUri(Parcel in) {
		mUser = in.readString();
		mHost = in.readString();
		mPort = in.readInt();
		mDisplayName = in.readString();
		mParams = in.readString();
		mExternal = in.readByte() != 0;
	}

	public static final Parcelable.Creator<SipUri> CREATOR = new Parcelable.Creator<SipUri>() {
		public SipUri createFromParcel(Parcel in) {
			return new SipUri(in);
		}

		public SipUri[] newArray(int size) {
			return new SipUri[size];
		}
	};
}
