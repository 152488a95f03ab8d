/*
 * Builds the details screen from one of two intent extras: a phone-book Contact or a FoundUser
 * from a search. Each number becomes a row through bindPhoneRow, whose buttons start calls through
 * CallActivity or open a conversation. A found user with a phone number can be saved to the phone
 * book, after which the screen reopens on the saved contact.
 */
package unique.packagename.contacts;

import android.app.Activity;
import android.content.ContentUris;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.jalvatra.contacts.Contact;
import com.jalvatra.contacts.Phone;
import com.jalvatra.sip.SipFormattedUri;

import unique.packagename.R;
import unique.packagename.VippieActionBarActivity;
import unique.packagename.VippieApplication;
import unique.packagename.calling.CallActivity;
import unique.packagename.features.search.FoundUser;
import unique.packagename.messages.MessagesFragmentActivity;
import unique.packagename.util.imageloader.AppImageLoader;

/**
 * A contact of the phone book with its phones, or a user a search found; each phone can be called
 * (free with video for an app user's) and messaged. A found user can be added to the phone book.
 */
public class ContactInfoActivity extends VippieActionBarActivity {

	private static final String EXTRA_CONTACT = "contact";
	private static final String EXTRA_FOUND_USER = "found_user";

	public static Intent newInstance(Activity activity, Contact contact) {
		return new Intent(activity, ContactInfoActivity.class).putExtra(EXTRA_CONTACT, contact);
	}

	public static Intent newInstance(Activity activity, FoundUser user) {
		return new Intent(activity, ContactInfoActivity.class).putExtra(EXTRA_FOUND_USER, user);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.contact_info);
		Contact contact = getIntent().getParcelableExtra(EXTRA_CONTACT);
		// One of the two extras is expected: the found-user branch runs whenever no contact was
		// passed.
		final FoundUser user = (FoundUser) getIntent().getSerializableExtra(EXTRA_FOUND_USER);
		ViewGroup phones = (ViewGroup) findViewById(R.id.contact_info_phones);
		View add = findViewById(R.id.contact_info_add);
		String name;
		if (contact != null) {
			name = contact.getDisplayName();
			// The avatar is loaded from the contact's photo directory in the system contacts
			// provider, with the name passed as well.
			AppImageLoader.getInstance().displayPhoto(Uri.withAppendedPath(ContentUris.withAppendedId(
					ContactsContract.Contacts.CONTENT_URI, contact.getId()),
					ContactsContract.Contacts.Photo.CONTENT_DIRECTORY).toString(),
					(ImageView) findViewById(R.id.contact_info_avatar), name);
			for (Phone phone : contact.getPhones()) {
				// inflate with a root attaches the row to phones and returns phones itself, so
				// bindPhoneRow takes the last child as the new row.
				bindPhoneRow(this, getLayoutInflater().inflate(R.layout.contact_info_phone_row, phones),
						phone.buildFormattedUri(), phone.isBuddy(), phone.getNumber(), contact);
			}
			add.setVisibility(View.GONE);
		} else {
			// First and last name are joined and trimmed; when both are empty, the user name is
			// used instead.
			final String foundName = (user.getFirstName() + " " + user.getLastName()).trim();
			name = TextUtils.isEmpty(foundName) ? user.getUserName() : foundName;
			((TextView) findViewById(R.id.contact_info_details)).setText(user.getUserName());
			AppImageLoader.getInstance().displayPhoto(null, (ImageView) findViewById(R.id.contact_info_avatar), name);
			// The found user's single row shows the phone number, or the login when there is none.
			// It always counts as an app user's number, so free and video calls are offered.
			Phone phone = new Phone(user.getPhoneNumber(), user.getLogin());
			bindPhoneRow(this, getLayoutInflater().inflate(R.layout.contact_info_phone_row, phones),
					phone.buildFormattedUri(false), true, TextUtils.isEmpty(user.getPhoneNumber()) ? user.getLogin()
							: user.getPhoneNumber(), null);
			// Adding is offered only when the user has a phone number to save.
			add.setVisibility(TextUtils.isEmpty(user.getPhoneNumber()) ? View.GONE : View.VISIBLE);
			final String newName = name;
			add.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// addNew returns the new contact's id. A non-positive id or a failed fetch
					// leaves the screen unchanged, with no message. On success, the screen is
					// replaced by the details of the saved contact.
					long id = VippieApplication.getContactsRepository().addNew(newName, user.getPhoneNumber());
					Contact added = id > 0 ? ContactsDAOProvider.getProvider().fetchByContactId(id) : null;
					if (added != null) {
						Toast.makeText(ContactInfoActivity.this, R.string.contact_added, Toast.LENGTH_SHORT).show();
						startActivity(newInstance(ContactInfoActivity.this, added));
						finish();
					}
				}
			});
		}
		((TextView) findViewById(R.id.contact_info_name)).setText(name);
	}

	/**
	 * Shows a number with its actions: a free call, video call and message for an app user's
	 * (buddy) number, a paid call and message for any other.
	 */
	public static void bindPhoneRow(final Activity activity, View parent, final SipFormattedUri uri, final boolean buddy,
			String number, final Contact contact) {
		ViewGroup group = (ViewGroup) parent;
		// Precondition: the row was just added as the last child of parent.
		View row = group.getChildAt(group.getChildCount() - 1);
		((TextView) row.findViewById(R.id.contact_phone_number)).setText(number);
		row.findViewById(R.id.contact_phone_buddy).setVisibility(buddy ? View.VISIBLE : View.GONE);
		View video = row.findViewById(R.id.contact_phone_video);
		video.setVisibility(buddy ? View.VISIBLE : View.GONE);
		video.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				CallActivity.makeOutgoingSipToSipCall(activity, uri, contact, true);
			}
		});
		// A buddy number is called free over SIP without video; any other number goes through the
		// gateway as a paid call.
		row.findViewById(R.id.contact_phone_call).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (buddy) {
					CallActivity.makeOutgoingSipToSipCall(activity, uri, contact, false);
				} else {
					CallActivity.makeOutgoingSipToGsmCall(activity, uri, contact);
				}
			}
		});
		row.findViewById(R.id.contact_phone_sms).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The message screen gets the same uri and contact as the call buttons.
				activity.startActivity(MessagesFragmentActivity.newInstance(activity, uri, contact));
			}
		});
	}

	@Override
	public String getName() {
		return getString(R.string.contact_info_title);
	}
}
