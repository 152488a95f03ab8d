/*
 * Implements the system account authenticator for the app's account type, keeping at most one
 * account, named after the login. registerAppAccount is called after sign-in with the credentials;
 * it stores the password and the auth token and turns on automatic contacts sync.
 * ContactsSyncAdapter and ContactsRepository.requestSync rely on that account, and find it through
 * getAccount.
 */
package unique.packagename.contacts.auth;

import android.accounts.AbstractAccountAuthenticator;
import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.text.TextUtils;

import unique.packagename.R;
import unique.packagename.registration.WelcomeActivity;

/**
 * The app's Android account: one per signed-in user, named after the login. Adding an account
 * opens the registration, which ends with registerAppAccount; the auth token for type "" is the
 * one stored there.
 */
public class Authenticator extends AbstractAccountAuthenticator {

	private final Context mContext;

	public Authenticator(Context context) {
		super(context);
		mContext = context;
	}

	/** The app's account, or null before sign-in. */
	public static Account getAccount(Context context) {
		Account[] accounts = AccountManager.get(context).getAccountsByType(context.getString(R.string.account_type));
		// Only the first account of the type is used; registerAppAccount replaces it when the
		// login differs.
		return accounts.length > 0 ? accounts[0] : null;
	}

	/**
	 * Creates the account of the signed-in user (or takes the one there) with its password and
	 * auth token, and lets the contacts sync run on it.
	 */
	public static Account registerAppAccount(Context context, String login, String password, String authToken) {
		AccountManager accountManager = AccountManager.get(context);
		Account account = getAccount(context);
		// A different login replaces the existing account, and removing it also discards that
		// account's user data.
		if (account != null && !account.name.equals(login)) {
			accountManager.removeAccountExplicitly(account);
			account = null;
		}
		if (account == null) {
			account = new Account(login, context.getString(R.string.account_type));
			// The account is added with the password, so getAuthToken can fall back on it when no
			// token is stored.
			accountManager.addAccountExplicitly(account, password, null);
		} else {
			accountManager.setPassword(account, password);
		}
		// The token is stored under the same token type that getAuthToken peeks first.
		accountManager.setAuthToken(account, "", authToken);
		// Marks the account as syncable for the contacts authority and enables automatic sync, so
		// the contacts sync can run on it without a manual request.
		ContentResolver.setIsSyncable(account, ContactsContract.AUTHORITY, 1);
		ContentResolver.setSyncAutomatically(account, ContactsContract.AUTHORITY, true);
		return account;
	}

	@Override
	public Bundle addAccount(AccountAuthenticatorResponse response, String accountType, String authTokenType,
			String[] requiredFeatures, Bundle options) {
		// No account is created here. The account manager starts the returned Intent, and the
		// response travels in it to WelcomeActivity.
		Intent intent = new Intent(mContext, WelcomeActivity.class);
		intent.putExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE, response);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		Bundle bundle = new Bundle();
		bundle.putParcelable(AccountManager.KEY_INTENT, intent);
		return bundle;
	}

	@Override
	public Bundle getAuthToken(AccountAuthenticatorResponse response, Account account, String authTokenType,
			Bundle options) {
		AccountManager accountManager = AccountManager.get(mContext);
		// Looks for the stored token first and then the password; with neither, the answer is the
		// sign-in Intent from addAccount instead of a token.
		String token = accountManager.peekAuthToken(account, authTokenType);
		if (TextUtils.isEmpty(token)) {
			token = accountManager.getPassword(account);
		}
		if (TextUtils.isEmpty(token)) {
			return addAccount(response, account.type, authTokenType, null, options);
		}
		Bundle bundle = new Bundle();
		bundle.putString(AccountManager.KEY_ACCOUNT_NAME, account.name);
		bundle.putString(AccountManager.KEY_ACCOUNT_TYPE, account.type);
		bundle.putString(AccountManager.KEY_AUTHTOKEN, token);
		return bundle;
	}

	@Override
	public String getAuthTokenLabel(String authTokenType) {
		return mContext.getString(R.string.app_name);
	}

	@Override
	public Bundle editProperties(AccountAuthenticatorResponse response, String accountType) {
		throw new UnsupportedOperationException();
	}

	@Override
	public Bundle confirmCredentials(AccountAuthenticatorResponse response, Account account, Bundle options) {
		return null;
	}

	@Override
	public Bundle updateCredentials(AccountAuthenticatorResponse response, Account account, String authTokenType,
			Bundle options) {
		return null;
	}

	@Override
	public Bundle hasFeatures(AccountAuthenticatorResponse response, Account account, String[] features) {
		Bundle bundle = new Bundle();
		bundle.putBoolean(AccountManager.KEY_BOOLEAN_RESULT, false);
		return bundle;
	}
}
