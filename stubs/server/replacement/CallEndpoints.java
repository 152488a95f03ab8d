/*
 * Replacement of the provider's rate lookup for a dialled number (/checkrate.ashx), which the call screen, the
 * check-rate screen and the call-log details ask: computed from the server's rate table, for a signed-in user.
 */
package replacement;

import java.math.BigDecimal;
import java.math.RoundingMode;

import org.json.JSONObject;

public class CallEndpoints {

	public static void register(final ProviderServer server) {
		server.register("/checkrate.ashx", new ProviderServer.Endpoint() {
			@Override
			public ProviderServer.Response handle(ProviderServer.Request request) throws Exception {
				ProviderServer.User user = server.users.get(String.valueOf(request.param("login")));
				if (user == null || !user.password.equals(request.param("password"))) {
					return ProviderServer.Response.text(401, "unknown user");
				}
				String number = String.valueOf(request.param("number")).replaceAll("[^0-9]", "");
				if (number.startsWith("00")) {
					number = number.substring(2);
				}
				ProviderServer.Rate rate = null;
				for (int end = number.length(); end > 0 && rate == null; end--) {
					rate = server.rates.get(number.substring(0, end));
				}
				if (rate == null) {
					return ProviderServer.Response.text(404, "no rate for " + number);
				}
				JSONObject json = new JSONObject();
				json.put("destination", rate.destination);
				json.put("rate", rate.rate);
				json.put("smsrate", rate.smsRate);
				// minutes the user's balance buys at this rate
				String balance = user.data.get("balance");
				BigDecimal perMinute = new BigDecimal(rate.rate);
				json.put("duration", balance == null || perMinute.signum() == 0 ? ""
						: new BigDecimal(balance).divide(perMinute, 0, RoundingMode.DOWN).toPlainString());
				return ProviderServer.Response.json(json.toString());
			}
		});
	}
}
