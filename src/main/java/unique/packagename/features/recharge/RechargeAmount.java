/*
 * Describes one row of the recharge list. A row with an amount is buyable and maps currency codes
 * to Play product ids; a row with a null amount carries only a description.
 */
package unique.packagename.features.recharge;

import java.util.Map;

/**
 * A row of the recharge list: an amount to buy, with its Play product per currency, or else a
 * description only.
 */
public class RechargeAmount {

	private final Double mAmount;
	private final String mDescription;
	private final Map<String, String> mProductIds;

	public RechargeAmount(Double amount, String description, Map<String, String> productIds) {
		mAmount = amount;
		mDescription = description;
		mProductIds = productIds;
	}

	/** The Play product of this amount in the currency; null when there is none. */
	public String getProductId(String currencyCode) {
		// Looks up the currency code directly in the map given to the constructor.
		return mProductIds.get(currencyCode);
	}

	/** null for a description row. */
	public Double getAmount() {
		return mAmount;
	}

	public String getDescription() {
		return mDescription;
	}

	@Override
	public String toString() {
		// For example, an amount of 5.0 with {USD=p5} gives "5.0 {USD=p5}", while a description
		// row gives its description, or "null" when that is null too.
		return mAmount != null ? mAmount + " " + mProductIds : String.valueOf(mDescription);
	}
}
