/*
 * Holds only the PurchaseState enum that PaymentsObserver.onPurchaseResponse receives.
 */
package unique.packagename.payment;

/**
 * Values of the in-app payments.
 */
public class ConstantsUtils {

	/** What became of a purchase. */
	public enum PurchaseState {
		PURCHASED, CANCELED, REFUNDED
	}
}
