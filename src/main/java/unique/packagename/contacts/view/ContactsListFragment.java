/*
 * Fills a contacts list from the system contacts provider on every change: a permission change, a
 * new filter, each edited character of the search, or a contacts update. reload checks
 * READ_CONTACTS, fetches the app users, queries either contacts or phones, and may cut the rows
 * down to app users before handing the cursor to the adapter. The content observer is registered
 * only between onResume and onPause. The views exist only from onCreateView to onDestroyView, so
 * reload returns early outside that window. newInstance must be used, because onCreate reads the
 * filter and mode back from the arguments.
 */
package unique.packagename.contacts.view;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.os.Bundle;
import android.os.Handler;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Contacts;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioGroup;

import com.jalvatra.contacts.Contact;
import com.jalvatra.sip.SipUri;
import com.jalvatra.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import pub.devrel.easypermissions.EasyPermissions;
import unique.packagename.R;
import unique.packagename.VippieFragment;
import unique.packagename.contacts.ContactInfoActivity;
import unique.packagename.contacts.ContactsDAOProvider;
import unique.packagename.contacts.model.ContactsFilter;

/**
 * The phone book's contacts with a phone number, the app users among them marked (or only those),
 * filtered by typed text. A picker lists phones instead, and a tapped one goes back to the
 * activity's starter as a SipUri under "uri".
 */
public class ContactsListFragment extends VippieFragment {

	private static final String ARG_FILTER = "filter";
	private static final String ARG_PICK_MODE = "pick_mode";
	/** The request code TabsFragmentActivity answers with the first contacts sync. */
	private static final int REQUEST_CONTACTS_PERMISSIONS = 99;

	private ContactsFilter mFilter;
	private ContactPickMode mPickMode;
	/**
	 * This same instance is passed to the adapter, so the text set here is the one the rows
	 * highlight.
	 */
	private final ContactsSearchQuery mQuery = new ContactsSearchQuery();
	private ContactsCursorAdapter mAdapter;
	private View mPermissionPanel;
	private View mEmpty;
	/**
	 * The Handler is created on the thread that builds the fragment, so onChange, and with it
	 * reload, runs there.
	 */
	private final ContentObserver mObserver = new ContentObserver(new Handler()) {
		@Override
		public void onChange(boolean selfChange) {
			reload();
		}
	};

	public static ContactsListFragment newInstance(ContactsFilter filter) {
		return newInstance(filter, ContactPickMode.NORMAL);
	}

	public static ContactsListFragment newInstance(ContactsFilter filter, ContactPickMode pickMode) {
		ContactsListFragment fragment = new ContactsListFragment();
		Bundle args = new Bundle();
		// Stored by enum name so they survive recreation; onCreate turns them back with valueOf.
		args.putString(ARG_FILTER, filter.name());
		args.putString(ARG_PICK_MODE, pickMode.name());
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mFilter = ContactsFilter.valueOf(getArguments().getString(ARG_FILTER));
		mPickMode = ContactPickMode.valueOf(getArguments().getString(ARG_PICK_MODE));
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.contacts_list, container, false);
		mPermissionPanel = v.findViewById(R.id.contacts_permission_panel);
		mEmpty = v.findViewById(R.id.contacts_empty);
		mAdapter = new ContactsCursorAdapter(getActivity(), mQuery, mPickMode);
		ListView list = (ListView) v.findViewById(R.id.contacts_list);
		list.setAdapter(mAdapter);
		list.setFastScrollEnabled(true);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// getItem returns the adapter's cursor moved to the tapped row, which onRowClicked
				// reads by column index.
				onRowClicked((Cursor) mAdapter.getItem(position));
			}
		});

		RadioGroup filter = (RadioGroup) v.findViewById(R.id.contacts_filter);
		// Set before the listener is attached, so showing the initial choice does not trigger an
		// extra reload.
		filter.check(mFilter == ContactsFilter.BUDDY ? R.id.contacts_filter_buddy : R.id.contacts_filter_all);
		filter.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				mFilter = checkedId == R.id.contacts_filter_buddy ? ContactsFilter.BUDDY : ContactsFilter.ALL;
				reload();
			}
		});
		((EditText) v.findViewById(R.id.contacts_search)).addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// The query is trimmed and rerun on every edit, and an empty text removes the name
				// filter.
				mQuery.setTextQuery(s.toString());
				reload();
			}
		});
		v.findViewById(R.id.contacts_permission_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// The answer goes to the activity, not this fragment; it is expected to call
				// disablePermissionRequiredDialog.
				EasyPermissions.requestPermissions(getActivity(), getString(R.string.contacts_permission_required),
						REQUEST_CONTACTS_PERMISSIONS, Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS);
			}
		});
		return v;
	}

	@Override
	public void onResume() {
		super.onResume();
		// notifyForDescendants is true, so a change anywhere under the contacts authority reloads
		// the list.
		getActivity().getContentResolver().registerContentObserver(ContactsContract.AUTHORITY_URI, true, mObserver);
		reload();
	}

	@Override
	public void onPause() {
		getActivity().getContentResolver().unregisterContentObserver(mObserver);
		super.onPause();
	}

	@Override
	public void onDestroyView() {
		// changeCursor closes the current cursor, so none stays open after the views are gone.
		mAdapter.changeCursor(null);
		super.onDestroyView();
	}

	@Override
	public String getName(Context context) {
		return context.getString(R.string.contacts_title);
	}

	/** granted: both contacts permissions are held, so the request for them is not shown. */
	public void disablePermissionRequiredDialog(boolean granted) {
		// mPermissionPanel is null before onCreateView. The reload that follows sets the panel
		// again from the READ_CONTACTS check, so that check decides in the end.
		if (mPermissionPanel != null) {
			mPermissionPanel.setVisibility(granted ? View.GONE : View.VISIBLE);
			reload();
		}
	}

	private void reload() {
		// The observer, listeners and the activity can call here while the views are missing or
		// the fragment is detached.
		if (mAdapter == null || getActivity() == null) {
			return;
		}
		// Only the read permission is checked, even though the button asks for both.
		boolean granted = ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED;
		mPermissionPanel.setVisibility(granted ? View.GONE : View.VISIBLE);
		Cursor cursor = null;
		if (granted) {
			// Fetched on every reload and used twice: by the adapter for marking rows and by
			// onlyBuddies for filtering.
			Map<Long, String> buddies = ContactsDAOProvider.getProvider().fetchBuddies();
			mAdapter.setBuddies(buddies);
			cursor = query();
			if (cursor != null && mFilter == ContactsFilter.BUDDY) {
				cursor = onlyBuddies(cursor, buddies);
			}
		}
		// Without permission the cursor stays null, which empties the list; the cursor it replaces
		// is closed.
		mAdapter.changeCursor(cursor);
		// The empty view shows only when permission is held, because otherwise the permission
		// panel explains why the list is empty.
		mEmpty.setVisibility(granted && mAdapter.getCount() == 0 ? View.VISIBLE : View.GONE);
	}

	/** Columns: contact id, name, photo, sort key, then _id and number (phones) or lookup key and status (contacts). */
	private Cursor query() {
		// For example, typing "ann" gives "%ann%", which LIKE matches in "Joanna".
		String text = "%" + mQuery.getTextQuery() + "%";
		boolean filtered = !TextUtils.isEmpty(mQuery.getTextQuery());
		try {
			// A picker matches the text against the name or the number. Column 5 holds the number
			// that onRowClicked returns, and column 0 holds the contact id in both modes.
			if (mPickMode == ContactPickMode.PICK_PHONE_NUMBER) {
				return getActivity().getContentResolver().query(Phone.CONTENT_URI,
						new String[] { Phone.CONTACT_ID, Phone.DISPLAY_NAME_PRIMARY, Phone.PHOTO_THUMBNAIL_URI,
								Phone.SORT_KEY_PRIMARY, Phone._ID, Phone.NUMBER },
						filtered ? Phone.DISPLAY_NAME_PRIMARY + " LIKE ? OR " + Phone.NUMBER + " LIKE ?" : null,
						filtered ? new String[] { text, text } : null, Phone.SORT_KEY_PRIMARY);
			}
			return getActivity().getContentResolver().query(Contacts.CONTENT_URI,
					new String[] { Contacts._ID, Contacts.DISPLAY_NAME_PRIMARY, Contacts.PHOTO_THUMBNAIL_URI,
							Contacts.SORT_KEY_PRIMARY, Contacts.LOOKUP_KEY, Contacts.CONTACT_STATUS },
					Contacts.HAS_PHONE_NUMBER + "=1" + (filtered ? " AND " + Contacts.DISPLAY_NAME_PRIMARY + " LIKE ?" : ""),
					filtered ? new String[] { text } : null, Contacts.SORT_KEY_PRIMARY);
		} catch (SecurityException e) {
			Log.w("Contacts not readable", e);
			return null;
		}
	}

	/** The rows of the cursor whose contact (column 0) is an app user; closes the cursor. */
	private static Cursor onlyBuddies(Cursor cursor, Map<Long, String> buddies) {
		// Keeps the source's column names, so the adapter's column indexes still hold. Values are
		// copied as strings, and getLong parses them back.
		MatrixCursor result = new MatrixCursor(cursor.getColumnNames());
		try {
			while (cursor.moveToNext()) {
				if (buddies.containsKey(cursor.getLong(0))) {
					List<String> row = new ArrayList<String>();
					for (int i = 0; i < cursor.getColumnCount(); i++) {
						row.add(cursor.getString(i));
					}
					result.addRow(row);
				}
			}
		} finally {
			// The source is closed even if reading fails; the caller keeps only the in-memory
			// copy.
			cursor.close();
		}
		return result;
	}

	private void onRowClicked(Cursor cursor) {
		Activity activity = getActivity();
		if (mPickMode == ContactPickMode.PICK_PHONE_NUMBER) {
			Intent result = new Intent();
			// Column 5 is the picker's Phone.NUMBER, and column 0 the contact id.
			result.putExtra("uri", new SipUri(cursor.getString(5)));
			result.putExtra("contactId", cursor.getLong(0));
			activity.setResult(Activity.RESULT_OK, result);
			activity.finish();
		} else {
			// If the DAO has no contact for that id, the tap does nothing.
			Contact contact = ContactsDAOProvider.getProvider().fetchByContactId(cursor.getLong(0));
			if (contact != null) {
				startActivity(ContactInfoActivity.newInstance(activity, contact));
			}
		}
	}
}
