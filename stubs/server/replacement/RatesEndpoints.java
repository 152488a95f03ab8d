/*
 * Replacement of the provider's rate list of a country (/rates.ashx) for the signed-in user, from the server's rate
 * table: every prefix of the country's dialling code, with its call rate and, where it has one, its SMS rate. The
 * rate of a single number or prefix (/checkrate.ashx) is CallEndpoints'.
 */
package replacement;

import java.util.Map;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class RatesEndpoints {

	public static void register(final ProviderServer server) {
		server.register("/rates.ashx", new ProviderServer.Endpoint() {
			@Override
			public ProviderServer.Response handle(ProviderServer.Request request) throws Exception {
				if (server.authenticate(request) == null) {
					return ProviderServer.unauthorized();
				}
				String cc = String.valueOf(request.param("cc")).replaceAll("[^0-9]", "");
				JSONArray calls = new JSONArray();
				JSONArray sms = new JSONArray();
				for (Map.Entry<String, ProviderServer.Rate> entry : new TreeMap<String, ProviderServer.Rate>(server.rates)
						.entrySet()) {
					ProviderServer.Rate rate = entry.getValue();
					if (cc.isEmpty() || !entry.getKey().startsWith(cc)) {
						continue;
					}
					calls.put(new JSONObject().put("destination", rate.destination).put("rate", rate.rate));
					if (rate.smsRate != null && !rate.smsRate.isEmpty()) {
						sms.put(new JSONObject().put("destination", rate.destination).put("rate", rate.smsRate));
					}
				}
				return ProviderServer.Response.json(new JSONObject().put("calls", calls).put("sms", sms).toString());
			}
		});
	}
}
