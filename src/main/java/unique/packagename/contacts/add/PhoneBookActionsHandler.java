/*
 * Starts a phone book editor from a Fragment, prefilled with the stored number and name, and on a
 * matching OK result asks ContactsRepository for a contacts sync. Callers call setData first, then
 * perform, and forward the fragment's onActivityResult to handleActivityResult. Each subclass
 * supplies the editor Intent and its own request code, which is how the results of the two actions
 * are told apart.
 */
package unique.packagename.contacts.add;

import android.app.Activity;
import android.content.Intent;
import android.provider.ContactsContract;
import android.support.v4.app.Fragment;

import unique.packagename.VippieApplication;
import unique.packagename.events.data.EventData;

/**
 * Opens the phone book's editor with a number (and name) to store, as a new contact or added to
 * one the user picks there. A stored contact makes the contacts sync look for app users again.
 */
public abstract class PhoneBookActionsHandler {

	private static final int REQUEST_ADD_NEW = 7001;
	private static final int REQUEST_UPDATE = 7002;

	protected String mNumber;
	protected String mName;

	public PhoneBookActionsHandler setData(String number, String name) {
		mNumber = number;
		mName = name;
		return this;
	}

	public PhoneBookActionsHandler setData(EventData data) {
		return setData(data.getNumber(), data.getDisplayName());
	}

	public PhoneBookActionsHandler perform(Fragment fragment) {
		Intent intent = getIntent();
		intent.putExtra(ContactsContract.Intents.Insert.PHONE, mNumber);
		// A null name is left out so the editor starts with an empty name field, while the number
		// is always put, even when it is null.
		if (mName != null) {
			intent.putExtra(ContactsContract.Intents.Insert.NAME, mName);
		}
		fragment.startActivityForResult(intent, getRequestCode());
		return this;
	}

	public void handleActivityResult(Fragment fragment, int requestCode, int resultCode, Intent data) {
		// Results for other request codes and cancelled edits are ignored.
		if (requestCode == getRequestCode() && resultCode == Activity.RESULT_OK) {
			VippieApplication.getContactsRepository().requestSync();
		}
	}

	protected abstract Intent getIntent();

	protected abstract int getRequestCode();

	public static class AddNewContactAction extends PhoneBookActionsHandler {

		@Override
		protected Intent getIntent() {
			return VippieApplication.getContactsRepository().requestAddNew();
		}

		@Override
		protected int getRequestCode() {
			return REQUEST_ADD_NEW;
		}
	}

	public static class UpdateContactAction extends PhoneBookActionsHandler {

		@Override
		protected Intent getIntent() {
			// ACTION_INSERT_OR_EDIT with the contact item type lets the user pick an existing
			// contact, or create one, to receive the number.
			return new Intent(Intent.ACTION_INSERT_OR_EDIT).setType(ContactsContract.Contacts.CONTENT_ITEM_TYPE);
		}

		@Override
		protected int getRequestCode() {
			return REQUEST_UPDATE;
		}
	}
}
