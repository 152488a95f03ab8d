/*
 * Parses one product from the lookup's JSON and formats its two amounts for display; toString
 * gives the label the amount list shows.
 */
package unique.packagename.features.transfer;

import org.json.JSONException;
import org.json.JSONObject;

import unique.packagename.features.balance.Money;

/**
 * A top-up the operator of a number offers: {"id","srcAmount","destAmount","destCurrency"}, what
 * it costs in the account's currency and what the number receives in the operator's.
 */
public class TransferProduct {

	public String id;
	private final String mSrcAmount;
	private final String mDestAmount;

	public TransferProduct(JSONObject json) throws JSONException {
		id = json.getString("id");
		mSrcAmount = json.getString("srcAmount");
		// The destination amount is stored already joined with its currency, e.g. "10" and "EUR"
		// become "10 EUR". The source amount is formatted by Money on every read instead.
		mDestAmount = json.getString("destAmount") + " " + json.getString("destCurrency");
	}

	public CharSequence getSrcAmountFormatted() {
		return Money.getFormatedValueCurrency(mSrcAmount);
	}

	public CharSequence getDestAmountFormatted() {
		return mDestAmount;
	}

	@Override
	public String toString() {
		return getDestAmountFormatted() + " (" + getSrcAmountFormatted() + ")";
	}
}
