/*
 * Walks the device accounts in the order AccountManager returns them and gives back the first name
 * that EmailValidator accepts.
 */
package unique.packagename.util;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;

/**
 * The user's e-mail address as the device knows it: the first account on the device named by an
 * e-mail address.
 */
public class UserEmailFetcher {

	/**
	 * @return the address, or null when no account is named by one (or the accounts can't be read)
	 */
	public static String getEmail(Context context) {
		try {
			for (Account account : AccountManager.get(context).getAccounts()) {
				if (EmailValidator.isValidEmail(account.name)) {
					// The name comes back untrimmed, even though the validator checked a trimmed
					// copy.
					return account.name;
				}
			}
		} catch (SecurityException e) {
			com.jalvatra.util.Log.w("UserEmailFetcher: accounts not readable " + e);
		}
		return null;
	}
}
