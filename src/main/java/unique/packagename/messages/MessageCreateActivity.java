/*
 * Shows a number field and a list of phones from the contacts provider, filtered by the intent's
 * filter extra. A typed number is looked up by its normalized form, a tapped row by its contact
 * id, and both paths end in choosePhone. choosePhone builds a SipUri and calls onPhoneChosen,
 * which subclasses replace to use the choice instead of opening a conversation. The activity owns
 * the cursor and closes it in onDestroy.
 */
package unique.packagename.messages;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.ContactsContract.CommonDataKinds;
import android.provider.ContactsContract.Data;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;

import com.jalvatra.contacts.Contact;
import com.jalvatra.contacts.Phone;
import com.jalvatra.sip.SipUri;
import com.jalvatra.util.Log;

import unique.packagename.R;
import unique.packagename.VippieActionBarActivity;
import unique.packagename.contacts.ContactsDAO;
import unique.packagename.contacts.ContactsDAOProvider;
import unique.packagename.contacts.model.ContactsFilter;

/**
 * New message: the user types a number or picks one of the listed contacts' phones (the app users
 * only, or all), and the conversation with it opens. Pickers override onPhoneChosen.
 */
public class MessageCreateActivity extends VippieActionBarActivity {

	public static final String EXTRA_FILTER = "filter";
	public static final String EXTRA_IS_SMS = "is_sms";

	private Cursor mCursor;
	/**
	 * Read once in onCreate; it decides the URI form in choosePhone and is passed on to
	 * onPhoneChosen.
	 */
	protected boolean mIsSms;

	/** isSms: the message goes to the phone number through the gateway (paid) rather than to the app user. */
	public static Intent newInstance(Context context, ContactsFilter filter, boolean isSms) {
		Intent intent = new Intent(context, MessageCreateActivity.class);
		intent.putExtra(EXTRA_FILTER, filter.getType());
		intent.putExtra(EXTRA_IS_SMS, isSms);
		return intent;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.message_create);
		mIsSms = getIntent().getBooleanExtra(EXTRA_IS_SMS, false);

		final EditText number = (EditText) findViewById(R.id.message_create_number);
		findViewById(R.id.message_create_ok).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String typed = ContactsDAO.normalizeNumber(number.getText().toString());
				if (typed.length() > 0) {
					// When the lookup gives null, findPhone falls back to a plain phone and
					// onPhoneChosen receives a null contact.
					Contact contact = ContactsDAOProvider.getProvider().fetchByPhoneNumber(typed, false);
					choosePhone(findPhone(contact, typed), contact);
				}
			}
		});

		ListView list = (ListView) findViewById(R.id.message_create_list);
		// A missing extra means ALL, every phone in the address book.
		mCursor = queryPhones(ContactsFilter.fromType(getIntent().getIntExtra(EXTRA_FILTER,
				ContactsFilter.ALL.getType())));
		list.setAdapter(new SimpleCursorAdapter(this, android.R.layout.simple_list_item_2, mCursor,
				new String[] { Data.DISPLAY_NAME, Data.DATA1 }, new int[] { android.R.id.text1, android.R.id.text2 }, 0));
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Cursor cursor = (Cursor) parent.getItemAtPosition(position);
				// Column indexes follow the projection in queryPhones (1 contact id, 2 name, 3
				// number), so reordering it breaks these reads.
				long contactId = cursor.getLong(1);
				// onContactChosen runs before the phone is chosen, so a subclass sees the contact
				// first.
				onContactChosen(contactId, cursor.getString(2));
				Contact contact = ContactsDAOProvider.getProvider().fetchByContactId(contactId);
				choosePhone(findPhone(contact, cursor.getString(3)), contact);
			}
		});
	}

	@Override
	public void onDestroy() {
		if (mCursor != null) {
			// The activity made this query itself, so it closes the cursor; the cursor is null
			// when the query failed.
			mCursor.close();
		}
		super.onDestroy();
	}

	/** The phones of the app users (their buddy rows) or all phones: _id, contact id, name, number. */
	private Cursor queryPhones(ContactsFilter filter) {
		String[] projection = { Data._ID, Data.CONTACT_ID, Data.DISPLAY_NAME, Data.DATA1 };
		try {
			// BUDDY reads the rows of the app's own MIME type in the data table; any other filter
			// lists every phone. Both are sorted by display name.
			if (filter == ContactsFilter.BUDDY) {
				return getContentResolver().query(Data.CONTENT_URI, projection, Data.MIMETYPE + "=?",
						new String[] { ContactsDAO.MIMETYPE_BUDDY }, Data.DISPLAY_NAME);
			}
			return getContentResolver().query(CommonDataKinds.Phone.CONTENT_URI, projection, null, null,
					Data.DISPLAY_NAME);
		} catch (RuntimeException e) {
			Log.w("Contacts not readable", e);
			return null;
		}
	}

	/** The contact's phone with this number, so that an app user's keeps the user; else a plain number. */
	private Phone findPhone(Contact contact, String number) {
		if (contact != null) {
			// Both sides are compared normalized, so formatting differences don't prevent a match;
			// the first matching phone wins.
			String normalized = ContactsDAO.normalizeNumber(number);
			for (Phone phone : contact.getPhones()) {
				if (normalized.equals(ContactsDAO.normalizeNumber(phone.getNumber()))) {
					return phone;
				}
			}
		}
		// Without a contact or a match, the number as passed becomes the phone: normalized for a
		// typed entry, raw for a list row.
		return new Phone(number, null);
	}

	private void choosePhone(Phone phone, Contact contact) {
		// The flag is true for SMS or for a phone that isn't an app user's, so only an app user's
		// phone outside SMS mode gets false.
		onPhoneChosen(phone.buildFormattedUri(mIsSms || !phone.isBuddy()), mIsSms, contact);
	}

	public void onContactChosen(long contactId, String name) {
	}

	/** Opens the conversation with the chosen phone. */
	public void onPhoneChosen(SipUri sipUri, boolean isSms, Contact contact) {
		startActivity(MessagesFragmentActivity.newInstance(this, sipUri, contact));
		finish();
	}

	@Override
	public String getName() {
		return getString(R.string.message_create_title);
	}
}
