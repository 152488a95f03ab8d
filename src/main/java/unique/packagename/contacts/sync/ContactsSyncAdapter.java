/*
 * Runs as the system's sync adapter for the contacts authority on the app's account. onPerformSync
 * checks the account, the permissions and the sync setting, then calls syncBuddies. syncBuddies
 * reads every phone row, groups raw contact ids by normalized number and asks the server, through
 * BuddiesHttpAction, which numbers belong to users. In one batch it then replaces all of the
 * account's raw contacts with one per found number, each joined to the phone book's raw contacts.
 * The result word goes out in a broadcast limited to this app, and an ok result also marks the
 * account's user data as finished.
 */
package unique.packagename.contacts.sync;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SyncResult;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.provider.ContactsContract.AggregationExceptions;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;

import com.jalvatra.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import unique.packagename.VippieApplication;
import unique.packagename.contacts.ContactsDAO;
import unique.packagename.http.HttpActionResponse;
import unique.packagename.http.HttpRequestTask;

/**
 * Finds the app users (buddies) among the phone book's contacts: sends the contacts' numbers to
 * the web server and, for each number that belongs to a user, keeps a raw contact of the app's
 * account joined to the phone book's contact, with a MIMETYPE_BUDDY row (number, login). Ends by
 * broadcasting CONTACTS_SYNC with the result, "ok" once the buddies are stored.
 */
public class ContactsSyncAdapter extends AbstractThreadedSyncAdapter {

	public static final String ACTION_CONTACTS_SYNC = "com.rinboo.sip.CONTACTS_SYNC";
	public static final String CONTACTS_FINISHED_SYNC = "com.rinboo.sip.CONTACTS_FINISHED_SYNC";
	public static final String UPLOAD_CONTACTS = "contacts_sync_upload_contact_enable";

	public ContactsSyncAdapter(Context context, boolean autoInitialize) {
		super(context, autoInitialize);
	}

	@Override
	public void onPerformSync(Account account, Bundle extras, String authority, ContentProviderClient provider,
			SyncResult syncResult) {
		// The result stays ok when the contacts sync setting is off, so the finished flag is set
		// and the broadcast reports ok even though nothing was synced.
		String result = "ok";
		try {
			if (account == null) {
				result = "no_account";
			} else if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED
					|| ContextCompat.checkSelfPermission(getContext(), Manifest.permission.WRITE_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
				result = "denied";
			} else if (VippieApplication.getSettings().isContactSyncEnable()) {
				result = syncBuddies(account, syncResult);
			}
		} catch (Exception e) {
			Log.e("Contacts sync failed", e);
			syncResult.databaseError = true;
			result = "error";
		}
		Log.d("Contacts sync: " + result);
		if ("ok".equals(result)) {
			// Only a successful run sets this flag; a failed or denied run leaves any earlier
			// value as it was.
			AccountManager.get(getContext()).setUserData(account, CONTACTS_FINISHED_SYNC, "true");
		}
		getContext().sendBroadcast(new Intent(ACTION_CONTACTS_SYNC).setPackage(getContext().getPackageName())
				.putExtra(ACTION_CONTACTS_SYNC, result));
	}

	private String syncBuddies(Account account, SyncResult syncResult) throws Exception {
		ContentResolver resolver = getContext().getContentResolver();
		// normalized number: the phone book's raw contacts with it, and a name for the upload
		Map<String, List<Long>> rawContacts = new HashMap<String, List<Long>>();
		Map<String, String> numbers = new LinkedHashMap<String, String>();
		Map<String, String> original = new HashMap<String, String>();
		Cursor cursor = resolver.query(Phone.CONTENT_URI,
				new String[] { Phone.RAW_CONTACT_ID, Phone.NUMBER, Phone.DISPLAY_NAME }, null, null, null);
		if (cursor != null) {
			try {
				while (cursor.moveToNext()) {
					String number = ContactsDAO.normalizeNumber(cursor.getString(1));
					// Numbers that normalize to nothing, or to anything other than plain digits,
					// are not sent.
					if (TextUtils.isEmpty(number) || !TextUtils.isDigitsOnly(number)) {
						continue;
					}
					// When several contacts share a normalized number, every raw contact id is
					// listed, but only the first row's name and number text are kept.
					if (!rawContacts.containsKey(number)) {
						rawContacts.put(number, new ArrayList<Long>());
						numbers.put(number, cursor.getString(2));
						original.put(number, cursor.getString(1));
					}
					rawContacts.get(number).add(cursor.getLong(0));
				}
			} finally {
				cursor.close();
			}
		}

		Map<String, String> buddies = new HashMap<String, String>();
		if (!numbers.isEmpty()) {
			// The upload choice is read from the account's user data, and a missing value parses
			// as false, so names are sent only for the value true.
			String upload = AccountManager.get(getContext()).getUserData(account, UPLOAD_CONTACTS);
			HttpActionResponse response = HttpRequestTask.execute(getContext(),
					new BuddiesHttpAction(numbers, Boolean.parseBoolean(upload)));
			// Auth failures and other failures return before the batch, so the buddies stored by
			// an earlier sync stay in place.
			if (response.getStatus() == HttpActionResponse.Status.AUTH_FAIL) {
				syncResult.stats.numAuthExceptions++;
				return "auth_error";
			} else if (response.getStatus() != HttpActionResponse.Status.OK) {
				syncResult.stats.numIoExceptions++;
				return "io_error";
			}
			buddies = (Map<String, String>) response.getObj();
		}

		// the buddies are stored anew: the app's raw contacts go, those of the numbers found come
		ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
		// The delete of every raw contact of the account comes first in the batch, so each sync
		// rebuilds the buddies from scratch and numbers the server no longer reports lose their
		// mark.
		ops.add(ContentProviderOperation.newDelete(asSyncAdapter(RawContacts.CONTENT_URI, account))
				.withSelection(RawContacts.ACCOUNT_TYPE + "=? AND " + RawContacts.ACCOUNT_NAME + "=?",
						new String[] { account.type, account.name }).build());
		for (Map.Entry<String, String> buddy : buddies.entrySet()) {
			// A number the server returns that was not sent has no phone book contact to join, so
			// it is skipped.
			if (!rawContacts.containsKey(buddy.getKey())) {
				continue;
			}
			int first = ops.size();
			ops.add(ContentProviderOperation.newInsert(asSyncAdapter(RawContacts.CONTENT_URI, account))
					.withValue(RawContacts.ACCOUNT_TYPE, account.type)
					.withValue(RawContacts.ACCOUNT_NAME, account.name).build());
			ops.add(ContentProviderOperation.newInsert(asSyncAdapter(Data.CONTENT_URI, account))
					.withValueBackReference(Data.RAW_CONTACT_ID, first)
					.withValue(Data.MIMETYPE, ContactsDAO.MIMETYPE_BUDDY)
					.withValue(Data.DATA1, original.get(buddy.getKey()))
					.withValue(Data.DATA2, buddy.getValue())
					.withValue(Data.DATA3, buddy.getKey()).build());
			// A TYPE_KEEP_TOGETHER exception for each phone book raw contact with this number
			// merges the buddy raw contact into those contacts. This is how ContactsDAO finds the
			// buddy row under the phone book's contact id.
			for (long rawContactId : rawContacts.get(buddy.getKey())) {
				ops.add(ContentProviderOperation.newUpdate(AggregationExceptions.CONTENT_URI)
						.withValue(AggregationExceptions.TYPE, AggregationExceptions.TYPE_KEEP_TOGETHER)
						.withValue(AggregationExceptions.RAW_CONTACT_ID1, rawContactId)
						.withValueBackReference(AggregationExceptions.RAW_CONTACT_ID2, first).build());
			}
			syncResult.stats.numInserts++;
		}
		// The delete and the inserts go in one applyBatch call, and a failure here is thrown up to
		// onPerformSync, which reports error.
		resolver.applyBatch(ContactsContract.AUTHORITY, ops);
		return "ok";
	}

	private static Uri asSyncAdapter(Uri uri, Account account) {
		// CALLER_IS_SYNCADAPTER with the account name and type makes the provider treat these
		// writes as coming from the account's sync adapter, so deletes remove the rows instead of
		// only marking them.
		return uri.buildUpon().appendQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER, "true")
				.appendQueryParameter(RawContacts.ACCOUNT_NAME, account.name)
				.appendQueryParameter(RawContacts.ACCOUNT_TYPE, account.type).build();
	}
}
