/*
 * Keeps a fetched amount as the server's text, together with its currency code; getFormatedBalance
 * formats the amount through Money.
 */
package unique.packagename.features.balance;

/**
 * The user's balance: its amount and the account's currency.
 */
public class Balance {

	private final String mValue;
	private final String mCurrencyCode;

	public Balance(String value, String currencyCode) {
		mValue = value;
		mCurrencyCode = currencyCode;
	}

	public String getFormatedBalance() {
		return Money.getFormatedValueCurrency(mValue);
	}

	public String getCurrencyCode() {
		return mCurrencyCode;
	}
}
