/*
 * Tests the contacts sync adapter and number matching on top of ContactsTestBase. sync() returns a
 * result word, and a run counts as complete only when the account's CONTACTS_FINISHED_SYNC user
 * data is non-empty, which finished reads. The cases are a normal sync that marks the registered
 * user as a buddy, a repeat sync that must not duplicate buddies, missing contacts permission,
 * refused credentials, and the normalisation that lets differently written numbers match.
 */
package unique.packagename.contacts;

import static android.Manifest.permission.READ_CONTACTS;
import static android.Manifest.permission.WRITE_CONTACTS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManager;
import android.text.TextUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import unique.packagename.VippieApplication;
import unique.packagename.contacts.sync.ContactsSyncAdapter;
import unique.packagename.settings.SettingsEditor;

@RunWith(RobolectricTestRunner.class)
public class ContactsSyncTest extends ContactsTestBase {

	private final ContactsDAO dao = ContactsDAOProvider.getProvider();

	private String finished() {
		return AccountManager.get(app).getUserData(account, ContactsSyncAdapter.CONTACTS_FINISHED_SYNC);
	}

	@Test
	public void syncMarksTheRegisteredUserAndFinishes() {
		// Anna's number is written with a 0048 prefix and still matches the user anna, while Bob
		// stays unmatched.
		long anna = phoneBook.add("Anna", "0048 600 100 200");
		long bob = phoneBook.add("Bob", "601 200 300");

		assertEquals("ok", sync());
		assertEquals("anna", dao.fetchByContactId(anna).getFirstBuddyPhone().getUser());
		assertFalse(dao.fetchByContactId(bob).hasVippieId());
		assertFalse(TextUtils.isEmpty(finished()));

		// a second sync stores the buddies anew, not twice
		assertEquals("ok", sync());
		assertEquals(1, dao.fetchBuddies().size());
	}

	@Test
	public void syncWithoutContactsPermissionDoesNotFinish() {
		// Permissions are denied before the phone book is filled and synced, so the adapter runs
		// without contacts access from the start.
		shadowOf(app).denyPermissions(READ_CONTACTS, WRITE_CONTACTS);
		phoneBook.add("Anna", "600 100 200");

		assertEquals("denied", sync());
		assertTrue(TextUtils.isEmpty(finished()));
		assertTrue(dao.fetchBuddies().isEmpty());
	}

	@Test
	public void refusedCredentialsLeaveTheSyncUnfinished() {
		SettingsEditor editor = VippieApplication.getSettings().getEditor();
		// Only the password is changed and the user name is left as it is, so the server refuses
		// the login.
		editor.setSetting("settings_key_password", "wrong");
		editor.commit();
		phoneBook.add("Anna", "600 100 200");

		assertEquals("auth_error", sync());
		assertTrue(TextUtils.isEmpty(finished()));
	}

	@Test
	public void numbersMatchInAnyNotation() {
		// Each of the four notations must reduce to the same value as 48600100200: +48 with
		// spaces, a 0048 prefix, a local number with dashes, and a local number with a leading 0.
		// The same digits under +49 must differ.
		String anna = ContactsDAO.normalizeNumber("48600100200");
		for (String number : new String[] { "+48 600 100 200", "0048600100200", "600-100-200", "0600100200" }) {
			assertEquals(number, anna, ContactsDAO.normalizeNumber(number));
		}
		assertNotEquals(anna, ContactsDAO.normalizeNumber("+49 600 100 200"));

		long id = phoneBook.add("Anna", "600 100 200");
		// A contact saved as 600 100 200 is found by its international form +48600100200.
		assertEquals(id, dao.fetchByPhoneNumber("+48600100200", false).getId());
		// Passing true turns the same lookup into a miss for this plain phone-book contact, which
		// is found with false.
		assertNull(dao.fetchByPhoneNumber("+48600100200", true));
		assertNull(dao.fetchByPhoneNumber("+49600100200", false));
	}
}
