/*
 * Reads the phone book through the content resolver and builds Contact objects whose phones carry
 * an app user's login when the sync has marked that number. Lookups by phone number or by
 * SipFormattedUri first resolve to contact ids and then go through fetchByContactId, so all of
 * them share its matching on normalized numbers. Every query goes through query, which yields null
 * instead of throwing when the contacts permission is missing; each caller then answers null or an
 * empty map.
 */
package unique.packagename.contacts;

import android.database.Cursor;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds;
import android.provider.ContactsContract.Data;
import android.text.TextUtils;

import com.jalvatra.contacts.Contact;
import com.jalvatra.contacts.Phone;
import com.jalvatra.sip.SipFormattedUri;
import com.jalvatra.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import unique.packagename.VippieApplication;
import unique.packagename.sip.PhoneNumberVippie;

/**
 * Reads the phone book's contacts with their phones. The contacts sync marks an app user with a
 * data row of MIMETYPE_BUDDY on the contact: DATA1 the number as the phone book has it, DATA2 the
 * user's login, DATA3 the number normalized.
 */
public class ContactsDAO {

	public static final String MIMETYPE_BUDDY = "vnd.android.cursor.item/vnd.com.rinboo.sip.profile";

	/**
	 * A number as the server and the sync compare it: digits with the country code in front, the
	 * "+", "00" or trunk "0" taken off (see PhoneNumberVippie); "" for no number.
	 */
	public static String normalizeNumber(String number, String countryCode) {
		if (TextUtils.isEmpty(number)) {
			return "";
		}
		return PhoneNumberVippie.normalizeNumber(number, countryCode == null ? "" : countryCode);
	}

	public static String normalizeNumber(String number) {
		return normalizeNumber(number, VippieApplication.getSettings().getCoutryCode());
	}

	/** The contact with its phones, a phone that belongs to an app user with its login; null when there is none. */
	public Contact fetchByContactId(long contactId) {
		// One query gets both the contact's phone rows and its buddy rows, passing the phone item
		// type and MIMETYPE_BUDDY as the two IN arguments.
		Cursor cursor = query(Data.CONTENT_URI,
				new String[] { Data.DISPLAY_NAME, Data.MIMETYPE, Data.DATA1, Data.DATA2 },
				Data.CONTACT_ID + "=? AND " + Data.MIMETYPE + " IN (?,?)",
				new String[] { String.valueOf(contactId), CommonDataKinds.Phone.CONTENT_ITEM_TYPE, MIMETYPE_BUDDY });
		if (cursor == null) {
			return null;
		}
		String name = null;
		List<String> numbers = new ArrayList<String>();
		Map<String, String> buddies = new HashMap<String, String>();
		try {
			if (!cursor.moveToFirst()) {
				return null;
			}
			do {
				// Every row carries the contact's display name, so the value from the last row is
				// the one kept.
				name = cursor.getString(0);
				if (MIMETYPE_BUDDY.equals(cursor.getString(1))) {
					// Buddy rows are keyed by the normalized form of DATA1, so the phone loop
					// below can match a phone whose text is written differently but normalizes the
					// same.
					buddies.put(normalizeNumber(cursor.getString(2)), cursor.getString(3));
				} else if (!numbers.contains(cursor.getString(2))) {
					numbers.add(cursor.getString(2));
				}
			} while (cursor.moveToNext());
		} finally {
			cursor.close();
		}
		List<Phone> phones = new ArrayList<Phone>();
		for (String number : numbers) {
			// A phone with no buddy row for its normalized number gets a null login.
			phones.add(new Phone(number, buddies.get(normalizeNumber(number))));
		}
		return new Contact(contactId, name, phones);
	}

	/** The contact one of whose phones is this number (an app user's, when onlyBuddy); null when none. */
	public Contact fetchByPhoneNumber(String number, boolean onlyBuddy) {
		String wanted = normalizeNumber(number);
		// A number that normalizes to an empty string would match phone rows that have no number,
		// so the lookup ends here.
		if (TextUtils.isEmpty(wanted)) {
			return null;
		}
		List<Long> ids = new ArrayList<Long>();
		// All phone rows are read with no selection, because matching is done in code on
		// normalized numbers, so the cost grows with the size of the phone book.
		Cursor cursor = query(CommonDataKinds.Phone.CONTENT_URI,
				new String[] { CommonDataKinds.Phone.CONTACT_ID, CommonDataKinds.Phone.NUMBER }, null, null);
		if (cursor == null) {
			return null;
		}
		try {
			while (cursor.moveToNext()) {
				if (wanted.equals(normalizeNumber(cursor.getString(1))) && !ids.contains(cursor.getLong(0))) {
					ids.add(cursor.getLong(0));
				}
			}
		} finally {
			cursor.close();
		}
		// Contact ids are tried in the order of their first matching phone row. With onlyBuddy
		// set, the first contact that has a login wins; otherwise the first readable contact wins.
		for (long id : ids) {
			Contact contact = fetchByContactId(id);
			if (contact != null && (!onlyBuddy || contact.hasVippieId())) {
				return contact;
			}
		}
		return null;
	}

	/** The contact of an app user (by login) or, for an external uri, of the number. */
	public Contact fetchBySipUri(SipFormattedUri uri) {
		// The user part of an internal uri is a login, looked up in DATA2 of the buddy rows. When
		// no row is found, or the uri is external, the user part is treated as a phone number.
		if (!uri.isExternal()) {
			Cursor cursor = query(Data.CONTENT_URI, new String[] { Data.CONTACT_ID },
					Data.MIMETYPE + "=? AND " + Data.DATA2 + "=?", new String[] { MIMETYPE_BUDDY, uri.getUser() });
			if (cursor != null) {
				try {
					if (cursor.moveToFirst()) {
						return fetchByContactId(cursor.getLong(0));
					}
				} finally {
					cursor.close();
				}
			}
		}
		return fetchByPhoneNumber(uri.getUser(), false);
	}

	/** The contacts that are app users: contact id to the user's login. */
	public Map<Long, String> fetchBuddies() {
		Map<Long, String> buddies = new HashMap<Long, String>();
		Cursor cursor = query(Data.CONTENT_URI, new String[] { Data.CONTACT_ID, Data.DATA2 }, Data.MIMETYPE + "=?",
				new String[] { MIMETYPE_BUDDY });
		if (cursor != null) {
			try {
				while (cursor.moveToNext()) {
					// A contact with several buddy rows keeps only the last login read.
					buddies.put(cursor.getLong(0), cursor.getString(1));
				}
			} finally {
				cursor.close();
			}
		}
		return buddies;
	}

	/** Null when the phone book can't be read (no permission). */
	private Cursor query(android.net.Uri uri, String[] projection, String selection, String[] args) {
		try {
			return VippieApplication.getContext().getContentResolver().query(uri, projection, selection, args, null);
		} catch (SecurityException e) {
			Log.w("Contacts not readable", e);
			return null;
		}
	}
}
