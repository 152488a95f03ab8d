/*
 * Shows a card for one SipFormattedUri and an optional Contact, both passed by newInstance as
 * parcelable extras. onCreate fills in the name and avatar and binds one phone row through
 * ContactInfoActivity.bindPhoneRow for the call, video and message actions. It shows the info link
 * only for a contact with an id above zero; following that link opens ContactInfoActivity and
 * closes the card.
 */
package unique.packagename.contacts.dialog;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalvatra.contacts.Contact;
import com.jalvatra.sip.SipFormattedUri;

import unique.packagename.R;
import unique.packagename.VippieActionBarActivity;
import unique.packagename.contacts.ContactInfoActivity;
import unique.packagename.util.imageloader.AppImageLoader;

/**
 * A small card over the current screen for one number (of a contact, when known): call, video
 * call and message it, or open the contact's info.
 */
public class ContactBadgeFragmentActivity extends VippieActionBarActivity {

	private static final String EXTRA_URI = "uri";
	private static final String EXTRA_CONTACT = "contact";

	public static Intent newInstance(Context context, SipFormattedUri uri, Contact contact) {
		return new Intent(context, ContactBadgeFragmentActivity.class).putExtra(EXTRA_URI, uri)
				.putExtra(EXTRA_CONTACT, contact);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.contact_badge);
		SipFormattedUri uri = getIntent().getParcelableExtra(EXTRA_URI);
		final Contact contact = getIntent().getParcelableExtra(EXTRA_CONTACT);
		// An external uri shows its normalized number, and an internal one shows the login in its
		// user part.
		String number = uri.isExternal() ? uri.getNormalizedNumber() : uri.getUser();
		String name = contact != null ? contact.getDisplayName() : uri.getDisplayName();
		((TextView) findViewById(R.id.contact_info_name)).setText(TextUtils.isEmpty(name) ? number : name);
		AppImageLoader.getInstance().displayPhoto(null, (ImageView) findViewById(R.id.contact_info_avatar), name);
		ViewGroup phones = (ViewGroup) findViewById(R.id.contact_info_phones);
		// Calling inflate with a parent attaches the row to it and returns the parent, so
		// bindPhoneRow receives the phones group; the flag is true only for an internal uri.
		ContactInfoActivity.bindPhoneRow(this, getLayoutInflater().inflate(R.layout.contact_info_phone_row, phones),
				uri, !uri.isExternal(), number, contact);
		View info = findViewById(R.id.contact_badge_info);
		info.setVisibility(contact != null && contact.getId() > 0 ? View.VISIBLE : View.GONE);
		info.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(ContactInfoActivity.newInstance(ContactBadgeFragmentActivity.this, contact));
				// The card closes, so going back from the info screen returns to the screen
				// beneath it.
				finish();
			}
		});
	}

	@Override
	public String getName() {
		return null;
	}
}
