/*
 * Checks the app's account authenticator against Robolectric's account manager. No account exists
 * until registerAppAccount runs. The token is returned both through AccountManager and by the
 * authenticator when it is asked directly. A second registration leaves exactly one account of the
 * app's type, under the new name. Adding an account answers with an intent that opens the
 * registration welcome screen.
 */
package unique.packagename.contacts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import unique.packagename.R;
import unique.packagename.contacts.auth.Authenticator;

@RunWith(RobolectricTestRunner.class)
public class AuthenticatorTest {

	private final Context app = RuntimeEnvironment.getApplication();

	@Test
	public void accountAndTokenExistOnlyAfterRegistration() throws Exception {
		assertNull(Authenticator.getAccount(app));

		Authenticator.registerAppAccount(app, "me", "secret", "secret");

		Account account = Authenticator.getAccount(app);
		assertEquals("me", account.name);
		// The empty token type and the null options, activity, callback and handler are enough
		// here. getResult waits for the future to complete before the token is read from its
		// bundle.
		assertEquals("secret", AccountManager.get(app).getAuthToken(account, "", null, null, null, null).getResult()
				.getString(AccountManager.KEY_AUTHTOKEN));
		// as the system asks the app's authenticator for it
		assertEquals("secret", new Authenticator(app).getAuthToken(null, account, "", null)
				.getString(AccountManager.KEY_AUTHTOKEN));
	}

	@Test
	public void signingInAsAnotherUserReplacesTheAccount() {
		Authenticator.registerAppAccount(app, "me", "secret", "secret");
		Authenticator.registerAppAccount(app, "other", "pw", "pw");

		// Accounts are counted by the type from R.string.account_type, so an account left over
		// from the first registration would make the count 2.
		assertEquals(1, AccountManager.get(app).getAccountsByType(app.getString(R.string.account_type)).length);
		assertEquals("other", Authenticator.getAccount(app).name);
	}

	@Test
	public void addingAnAccountOpensTheRegistration() {
		// addAccount returns a bundle holding an intent under KEY_INTENT instead of an account, so
		// the caller is sent to the registration flow.
		Bundle result = new Authenticator(app).addAccount(null, app.getString(R.string.account_type), null, null, null);
		Intent intent = result.getParcelable(AccountManager.KEY_INTENT);
		assertEquals("unique.packagename.registration.WelcomeActivity", intent.getComponent().getClassName());
	}
}
