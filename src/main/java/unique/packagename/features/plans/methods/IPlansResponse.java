/*
 * Receives the outcome of a plans call; at most one of the two methods runs for each call.
 */
package unique.packagename.features.plans.methods;

/**
 * Hears the answer of a plans call on the UI thread.
 */
public interface IPlansResponse {

	/**
	 * Gets the raw answer body, unparsed.
	 */
	void onResponseReceived(String response);

	/** callStatus: the service's code (442 not enough money, 447 refused) or 999 (no answer). */
	void onResponseError(String callStatus);
}
