/*
 * Callbacks for the number screens: each request brings onRequestStart, then one result or error
 * callback, then onRequestEnd.
 */
package unique.packagename.features.did;

import java.util.ArrayList;
import java.util.TreeMap;

/**
 * Answers of DidOfferProvider, on its worker thread.
 */
public interface IDidOfferProvider {

	/** The offers by country name. */
	void onCountryList(TreeMap<String, CountryOffer[]> list);

	void onCommunicationError();

	void onBuyResponse(DidNumber number);

	void onBuyErrorUnknown();

	/**
	 * Called when the purchase answer is HTTP 402.
	 */
	void onBuyErrorNoFounds();

	void onAreaList(ArrayList<AreaOffer> list);

	/** The numbers the user has bought. */
	void onNumbersList(ArrayList<DidNumber> list);

	void onRequestStart();

	void onRequestEnd();

	void onRemoveResponse(String uuid);
}
