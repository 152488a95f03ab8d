/*
 * Binds the top-up JSON-RPC method to four params, which setRequestBody fills in this order:
 * number, country, operator, product.
 */
package unique.packagename.http;

/**
 * Mobile top-up, step two: tops the number up with a product from the lookup; answer
 * {"result":true} when done.
 */
public class HttpTransferDo extends JsonRpcHttpAction {

	public HttpTransferDo() {
		super("MobileTopUp.Do", "phoneNumber", "countryName", "operatorId", "productId");
	}
}
