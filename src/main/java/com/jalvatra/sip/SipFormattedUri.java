/*
 * SipUri variant used for display and storage. The constructor strips number prefixes from the
 * user and stores the external flag explicitly, so the routing information survives without the
 * prefix. getFormattedUri returns the object itself, avoiding a second conversion. Parcelling
 * reuses the SipUri format, while the CREATOR rebuilds this subclass.
 */
package com.jalvatra.sip;

import android.os.Parcel;
import android.os.Parcelable;

import unique.packagename.util.SipNumberConverter;

/**
 * A SipUri as the app shows and stores it: the off-net prefix is taken off the user and kept as
 * the external flag.
 */
public class SipFormattedUri extends SipUri {

	public SipFormattedUri(SipUri uri, boolean external) {
		super(SipNumberConverter.truncatePrefixesFromNumber(uri.getUser()), uri.getHost(), uri.getPort(),
				uri.getDisplayName(), uri.getParams());
		// Replaces the flag the superclass derived from the already stripped user with the one
		// given.
		setExternal(external);
	}

	@Override
	public SipFormattedUri getFormattedUri() {
		return this;
	}

	protected SipFormattedUri(Parcel in) {
		super(in);
	}

	public static final Parcelable.Creator<SipFormattedUri> CREATOR = new Parcelable.Creator<SipFormattedUri>() {
		public SipFormattedUri createFromParcel(Parcel in) {
			return new SipFormattedUri(in);
		}

		public SipFormattedUri[] newArray(int size) {
			return new SipFormattedUri[size];
		}
	};
}
