/*
 * Prepares a contacts test with a local provider server that has contacts endpoints and two users,
 * and app settings that point at that server as the first user. It also installs an in-memory
 * phone book as the device contacts provider, grants contacts permissions and registers an app
 * account. Subclasses then add phone-book entries and call sync, which runs the contacts sync
 * adapter synchronously and reads back the result it broadcast. The server lives for one test and
 * is stopped afterwards.
 */
package unique.packagename.contacts;

import static android.Manifest.permission.READ_CONTACTS;
import static android.Manifest.permission.WRITE_CONTACTS;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.app.Application;
import android.content.Intent;
import android.content.SyncResult;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;

import replacement.ContactsEndpoints;
import replacement.ProviderServer;
import unique.packagename.VippieApplication;
import unique.packagename.contacts.auth.Authenticator;
import unique.packagename.contacts.sync.ContactsSyncAdapter;
import unique.packagename.settings.SettingsEditor;

/**
 * A signed-in user "me" (country code 48) with an empty phone book, and the server with a
 * registered user "anna" whose number is 48 600 100 200 (shared in her profile).
 */
public abstract class ContactsTestBase {

	protected Application app;
	protected ProviderServer server;
	protected PhoneBook phoneBook;
	protected Account account;

	@Before
	public void setUpContacts() throws Exception {
		app = RuntimeEnvironment.getApplication();
		server = new ProviderServer().start();
		ContactsEndpoints.register(server);
		server.addUser("me", "secret").data.put("phone", "48500000000");
		ProviderServer.User anna = server.addUser("anna", "pw");
		anna.data.put("phone", "48600100200");
		anna.data.put("profile.fn", "Anna");
		anna.data.put("profile.ln", "Nowak");
		anna.data.put("profile.sp", "1");
		SettingsEditor editor = VippieApplication.getSettings().getEditor();
		editor.setSetting("web_server_url", server.getBaseUrl());
		editor.setSetting("settings_key_user_name", "me");
		editor.setSetting("settings_key_password", "secret");
		editor.setSetting("settings_key_country_code", "48");
		editor.commit();
		// The provider is reset only after the commit, once the new server address and credentials
		// are stored.
		VippieApplication.getWAServersProvider().reset();
		phoneBook = PhoneBook.install();
		shadowOf(app).grantPermissions(READ_CONTACTS, WRITE_CONTACTS);
		account = Authenticator.registerAppAccount(app, "me", "secret", "secret");
	}

	@After
	public void stopServer() {
		server.stop();
	}

	/** Runs the contacts sync as Main does; the result it broadcast. */
	protected String sync() {
		// The adapter runs on the test thread, so the sync is over when this returns; the null
		// arguments leave extras, authority and provider client unset.
		new ContactsSyncAdapter(app, true).onPerformSync(account, null, null, null, new SyncResult());
		List<Intent> sent = shadowOf(app).getBroadcastIntents();
		// Only the newest broadcast counts: with none at all, get(-1) throws, and when the newest
		// one has another action the method returns null.
		Intent last = sent.get(sent.size() - 1);
		return ContactsSyncAdapter.ACTION_CONTACTS_SYNC.equals(last.getAction())
				? last.getStringExtra(ContactsSyncAdapter.ACTION_CONTACTS_SYNC) : null;
	}
}
