/*
 * Pairs a phone number with an optional app user id and turns it into a SipFormattedUri for
 * calling or messaging. A non-empty user id makes the phone a buddy, which changes both getUser
 * and the default routing: buddies get an on-net URI on their user id, and other numbers get an
 * external URI on the normalized number. Instances are parcelled as number, then user.
 */
package com.jalvatra.contacts;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.jalvatra.sip.SipFormattedUri;
import com.jalvatra.sip.SipUri;

import unique.packagename.contacts.ContactsDAO;

/**
 * One phone number of a contact; a buddy phone also has the app user id (SIP user) of its owner.
 */
public class Phone implements Parcelable {

	private String mNumber;
	private String mUser;

	public Phone(String number, String user) {
		mNumber = number;
		mUser = user;
	}

	public String getNumber() {
		return mNumber;
	}

	/** The SIP user: the app user id of a buddy, else the number. */
	public String getUser() {
		return isBuddy() ? mUser : mNumber;
	}

	public boolean isBuddy() {
		return !TextUtils.isEmpty(mUser);
	}

	/** A buddy is reached on-net, any other number through the gateway. */
	public SipFormattedUri buildFormattedUri() {
		return buildFormattedUri(!isBuddy());
	}

	public SipFormattedUri buildFormattedUri(boolean external) {
		// For example, a buddy with number 123 and user u1 gives user u1 on-net, while forcing
		// external gives the normalized form of 123. The host stays empty, so the URI later falls
		// back to the user's SIP server, and the number is kept as the display name.
		String user = external ? ContactsDAO.normalizeNumber(mNumber) : getUser();
		return new SipFormattedUri(new SipUri(user, "", mNumber, ""), external);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(mNumber);
		dest.writeString(mUser);
	}

	public static final Parcelable.Creator<Phone> CREATOR = new Parcelable.Creator<Phone>() {
		public Phone createFromParcel(Parcel in) {
			// Java evaluates arguments left to right, so the number is read before the user,
			// matching the order in writeToParcel.
			return new Phone(in.readString(), in.readString());
		}

		public Phone[] newArray(int size) {
			return new Phone[size];
		}
	};
}
