/*
 * Formats amount strings with at least two decimals, followed by the process-wide currency code
 * that the balance fetch sets.
 */
package unique.packagename.features.balance;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * Formats amounts of the account's currency for display.
 */
public class Money {

	private static volatile String sCurrency = "USD";

	/** The account's currency, as the balance answer names it. */
	public static void setCurrency(String currency) {
		sCurrency = currency;
	}

	public static String getFormatedValueCurrency(double value) {
		return getFormatedValueCurrency(BigDecimal.valueOf(value).toPlainString());
	}

	/**
	 * "0.02" gives "0.02 USD" and "1.5" gives "1.50 USD"; a value that is not a number is shown
	 * as it is.
	 */
	public static String getFormatedValueCurrency(String value) {
		if (value == null || value.trim().length() == 0) {
			return "";
		}
		try {
			// Accepts a comma as the decimal separator: "3,7" is read as 3.7.
			BigDecimal amount = new BigDecimal(value.trim().replace(',', '.'));
			if (amount.scale() < 2) {
				// Raising the scale only adds zeros, so UNNECESSARY never throws; values with more
				// decimals keep them.
				amount = amount.setScale(2, RoundingMode.UNNECESSARY);
			}
			return amount.toPlainString() + " " + sCurrency;
		} catch (NumberFormatException e) {
			return value;
		}
	}
}
