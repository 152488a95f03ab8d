/*
 * Writes to the phone book through the content resolver. requestAddNew returns an editor Intent
 * for the caller to start, while addNew inserts a raw contact directly and reads back its
 * aggregated contact id. Both paths end in requestSync, here after a stored contact or through
 * PhoneBookActionsHandler after the editor reports success, so the sync can mark new app users.
 */
package unique.packagename.contacts;

import android.accounts.Account;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;

import com.jalvatra.util.Log;

import java.util.ArrayList;

import unique.packagename.VippieApplication;
import unique.packagename.contacts.auth.Authenticator;

/**
 * Changes to the phone book: new contacts, through the phone book's own editor or stored here,
 * after which the contacts sync looks for app users again.
 */
public class ContactsRepository {

	/** The phone book's editor for a new contact. */
	public Intent requestAddNew() {
		return new Intent(Intent.ACTION_INSERT, ContactsContract.Contacts.CONTENT_URI);
	}

	/** Stores a contact on the device with its name and mobile number; its contact id, or -1 when it can't be stored. */
	public long addNew(String name, String number) {
		Context context = VippieApplication.getContext();
		ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
		// The raw contact gets no account type or name, so it is stored as a device contact rather
		// than under the app's account.
		ops.add(ContentProviderOperation.newInsert(RawContacts.CONTENT_URI)
				.withValue(RawContacts.ACCOUNT_TYPE, null).withValue(RawContacts.ACCOUNT_NAME, null).build());
		// Back reference 0 fills RAW_CONTACT_ID with the id of the raw contact inserted by the
		// first operation in the same batch; the phone row below does the same.
		ops.add(ContentProviderOperation.newInsert(Data.CONTENT_URI).withValueBackReference(Data.RAW_CONTACT_ID, 0)
				.withValue(Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE)
				.withValue(StructuredName.DISPLAY_NAME, name).build());
		ops.add(ContentProviderOperation.newInsert(Data.CONTENT_URI).withValueBackReference(Data.RAW_CONTACT_ID, 0)
				.withValue(Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE).withValue(Phone.NUMBER, number)
				.withValue(Phone.TYPE, Phone.TYPE_MOBILE).build());
		long contactId = -1;
		try {
			ContentProviderResult[] results = context.getContentResolver().applyBatch(ContactsContract.AUTHORITY, ops);
			// The contact id is assigned by aggregation, so it is read from the new raw contact
			// whose id ends results[0].uri. If that row is not found, the method returns -1 but
			// still requests the sync.
			Cursor cursor = context.getContentResolver().query(
					ContentUris.withAppendedId(RawContacts.CONTENT_URI, ContentUris.parseId(results[0].uri)),
					new String[] { RawContacts.CONTACT_ID }, null, null, null);
			if (cursor != null) {
				if (cursor.moveToFirst()) {
					contactId = cursor.getLong(0);
				}
				cursor.close();
			}
		} catch (Exception e) {
			Log.e("Cannot store the contact", e);
			return -1;
		}
		requestSync();
		return contactId;
	}

	/** Asks the sync manager to look for app users among the contacts now. */
	public void requestSync() {
		Account account = Authenticator.getAccount(VippieApplication.getContext());
		// Before sign-in there is no account, so nothing is requested.
		if (account != null) {
			Bundle extras = new Bundle();
			// The manual and expedited flags ask the sync manager to run the sync now instead of
			// waiting for its own schedule.
			extras.putBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, true);
			extras.putBoolean(ContentResolver.SYNC_EXTRAS_EXPEDITED, true);
			ContentResolver.requestSync(account, ContactsContract.AUTHORITY, extras);
		}
	}
}
