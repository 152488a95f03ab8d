/*
 * Holds an address book entry as an id, a display name and an ordered list of Phone objects copied
 * from the list given to the constructor. The buddy lookups scan that list in order, so the first
 * phone with a user id decides both getFirstBuddyPhone and hasVippieId. The contact is passed
 * between components as a Parcelable, writing id, name and phones in that order and reading them
 * back in the same order.
 */
package com.jalvatra.contacts;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

/**
 * A contact of the address book with its phones; buddies are the phones of app users.
 */
public class Contact implements Parcelable {

	private long mId;
	private String mDisplayName;
	/**
	 * Never null, because a null phones argument leaves it empty. getPhones returns this list
	 * itself, so a caller that changes it changes the contact.
	 */
	private final List<Phone> mPhones = new ArrayList<Phone>();

	public Contact(long id, String displayName, List<Phone> phones) {
		mId = id;
		mDisplayName = displayName;
		if (phones != null)
			mPhones.addAll(phones);
	}

	public long getId() {
		return mId;
	}

	public String getDisplayName() {
		return mDisplayName;
	}

	public List<Phone> getPhones() {
		return mPhones;
	}

	public Phone getFirstPhone() {
		return mPhones.isEmpty() ? null : mPhones.get(0);
	}

	public Phone getFirstBuddyPhone() {
		for (Phone phone : mPhones) {
			if (phone.isBuddy())
				return phone;
		}
		return null;
	}

	public boolean hasVippieId() {
		return getFirstBuddyPhone() != null;
	}

	/** Whether the contact's profile has a video avatar: none is kept, the profiles carry pictures only. */
	public boolean hasVideo() {
		return false;
	}

	/**
	 * Always true, because hasVideo always returns false.
	 */
	public boolean isVideoSeen() {
		return !hasVideo();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeLong(mId);
		dest.writeString(mDisplayName);
		dest.writeTypedList(mPhones);
	}

	protected Contact(Parcel in) {
		mId = in.readLong();
		mDisplayName = in.readString();
		// The list already exists here because field initializers run before the constructor body;
		// readTypedList fills it with phones built by Phone.CREATOR.
		in.readTypedList(mPhones, Phone.CREATOR);
	}

	public static final Parcelable.Creator<Contact> CREATOR = new Parcelable.Creator<Contact>() {
		public Contact createFromParcel(Parcel in) {
			return new Contact(in);
		}

		public Contact[] newArray(int size) {
			return new Contact[size];
		}
	};
}
