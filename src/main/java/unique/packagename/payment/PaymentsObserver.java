/*
 * PaymentsProvider calls onPaymentSupported when its billing connection comes up, on the main
 * thread.
 */
package unique.packagename.payment;

/**
 * Hears from a PaymentsProvider.
 */
public interface PaymentsObserver {

	void onPaymentSupported(boolean isSupported);

	void onPurchaseResponse(ConstantsUtils.PurchaseState status);
}
