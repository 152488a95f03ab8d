/*
 * Binds the lookup JSON-RPC method to a single param, so setRequestBody takes one value, the phone
 * number.
 */
package unique.packagename.http;

/**
 * Mobile top-up, step one: the operator of a number and the amounts it can be topped up with.
 * Answer: {"result":{"phoneNumber","operatorId","countryName","amounts":[...]}}.
 */
public class HttpTransferLookup extends JsonRpcHttpAction {

	public HttpTransferLookup() {
		super("MobileTopUp.Lookup", "phoneNumber");
	}
}
