/*
 * Marks contacts as app users using a map from contact id to login, which the list replaces on
 * every reload. For an app user it builds ContactPartialViewData with the cached thumbnail, found
 * by that login. Subclasses supply the row views.
 */
package unique.packagename.contacts.view;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.widget.CursorAdapter;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import unique.packagename.util.StorageUtils;

/**
 * A contacts cursor adapter that knows which contacts are app users (buddies), by contact id with
 * the user's login.
 */
public abstract class ContactsBaseCursorAdapter extends CursorAdapter {

	/**
	 * Starts empty, so isBuddyContact is false before the first setBuddies. setBuddies keeps the
	 * given map itself, so it must not be null.
	 */
	private Map<Long, String> mBuddies = new HashMap<Long, String>();

	public ContactsBaseCursorAdapter(Context context, Cursor c, int flags) {
		super(context, c, flags);
	}

	public void setBuddies(Map<Long, String> buddies) {
		mBuddies = buddies;
	}

	public boolean isBuddyContact(long contactId) {
		return mBuddies.containsKey(contactId);
	}

	/** For an app user, the avatar thumbnail kept in the temp folder, if any; null for other contacts. */
	public ContactPartialViewData getPartialContact(long contactId) {
		String login = mBuddies.get(contactId);
		if (login == null) {
			return null;
		}
		ContactPartialViewData data = new ContactPartialViewData();
		// For example, login "bob" gives "bob_thumbnail.jpg" in the temp folder. If that file is
		// missing, the result still comes back with a null uri.
		File thumbnail = new File(StorageUtils.getFolder("temp/") + login + "_thumbnail.jpg");
		if (thumbnail.exists()) {
			data.tumbPhotoUri = Uri.fromFile(thumbnail).toString();
		}
		return data;
	}
}
