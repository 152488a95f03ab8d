/*
 * A subclass names the method. getEnvelope wraps the login and password in that method's element,
 * and getSoapAction gives the header value. parseResponse turns the result element into the
 * subclass's own object; ChargeAmountsSoapAction reads rows into RechargeAmount objects.
 */
package unique.packagename.http;

import android.text.TextUtils;

import com.jalvatra.settings.Settings;

import java.util.HashMap;
import java.util.Map;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import unique.packagename.VippieApplication;
import unique.packagename.features.recharge.RechargeAmount;

/**
 * A SOAP 1.1 method of the web server's service (/service.asmx), called with the user's login and
 * password; SoapRequestAsyncTask sends it and hands over the <Method>Result element.
 */
public abstract class SoapAction {

	static final String NAMESPACE = "http://tempuri.org/";

	protected abstract String getMethodName();

	public String getUrl() {
		return VippieApplication.getWAServersProvider().createUri("/service.asmx");
	}

	public String getSoapAction() {
		return NAMESPACE + getMethodName();
	}

	public String getEnvelope() {
		Settings settings = VippieApplication.getSettings();
		// Credentials are escaped with htmlEncode so that characters such as < or & keep the
		// envelope well-formed XML; the method name goes in unescaped.
		return "<?xml version=\"1.0\" encoding=\"utf-8\"?>"
				+ "<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body>"
				+ "<" + getMethodName() + " xmlns=\"" + NAMESPACE + "\">"
				+ "<login>" + TextUtils.htmlEncode(settings.getUserName()) + "</login>"
				+ "<password>" + TextUtils.htmlEncode(settings.getPassword()) + "</password>"
				+ "</" + getMethodName() + "></soap:Body></soap:Envelope>";
	}

	public abstract Object parseResponse(Element result);

	/**
	 * The recharge amounts: each <ChargeAmount> has an <Amount> or a <Description>, and a
	 * <ProductId currency="..."> per currency.
	 */
	public static class ChargeAmountsSoapAction extends SoapAction {

		@Override
		protected String getMethodName() {
			return "GetChargeAmounts";
		}

		@Override
		public Object parseResponse(Element result) {
			// The wildcard namespace matches rows whatever prefix the server uses and searches all
			// descendants; this relies on the namespace-aware parse done by SoapRequestAsyncTask.
			NodeList rows = result.getElementsByTagNameNS("*", "ChargeAmount");
			RechargeAmount[] amounts = new RechargeAmount[rows.getLength()];
			for (int i = 0; i < amounts.length; i++) {
				// Each row has an amount or a description, so one of these two stays null.
				Double amount = null;
				String description = null;
				Map<String, String> productIds = new HashMap<String, String>();
				NodeList fields = rows.item(i).getChildNodes();
				for (int j = 0; j < fields.getLength(); j++) {
					Node field = fields.item(j);
					if ("Amount".equals(field.getLocalName())) {
						// The text is trimmed before parsing; text that isn't a number throws
						// NumberFormatException out of parseResponse.
						amount = Double.valueOf(field.getTextContent().trim());
					} else if ("Description".equals(field.getLocalName())) {
						description = field.getTextContent();
					} else if ("ProductId".equals(field.getLocalName())) {
						// Keyed by the currency attribute, so a second ProductId with the same
						// currency replaces the first.
						productIds.put(((Element) field).getAttribute("currency"), field.getTextContent().trim());
					}
				}
				amounts[i] = new RechargeAmount(amount, description, productIds);
			}
			return amounts;
		}
	}
}
