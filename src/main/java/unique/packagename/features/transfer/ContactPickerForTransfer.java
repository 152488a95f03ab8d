/*
 * Reuses the new-message picker to choose an app user for a credit transfer; the chosen contact's
 * id goes back to the caller and no conversation opens.
 */
package unique.packagename.features.transfer;

import android.content.Intent;
import android.os.Bundle;

import com.jalvatra.contacts.Contact;
import com.jalvatra.sip.SipUri;

import unique.packagename.R;
import unique.packagename.contacts.model.ContactsFilter;
import unique.packagename.messages.MessageCreateActivity;

/**
 * Picks an app user among the contacts to transfer credit to: returns the contact's id under
 * "contactId" with RESULT_OK.
 */
public class ContactPickerForTransfer extends MessageCreateActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Must come before super.onCreate, which reads this extra when it builds the list.
		getIntent().putExtra(EXTRA_FILTER, ContactsFilter.BUDDY.getType());
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onPhoneChosen(SipUri sipUri, boolean isSms, Contact contact) {
		// A typed number that matches no contact gives null, so the activity finishes without
		// setResult and the caller gets RESULT_CANCELED.
		if (contact != null) {
			setResult(RESULT_OK, new Intent().putExtra("contactId", contact.getId()));
		}
		finish();
	}

	@Override
	public String getName() {
		return getString(R.string.account_transfer);
	}
}
