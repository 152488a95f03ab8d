/*
 * Replacement of the provider's contacts endpoints: /buddies.ashx answers which of the posted
 * numbers belong to its users (number to login) and keeps the phone book a user uploads;
 * /search.ashx finds users by e-mail, by number, or by login and name. A user's number is the one
 * registration stored as "phone"; numbers compare as their digits, without a leading "00".
 */
package replacement;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class ContactsEndpoints {

	public static void register(final ProviderServer server) {
		server.register("/buddies.ashx", request -> {
			ProviderServer.User user = server.authenticate(request);
			if (user == null) {
				return ProviderServer.unauthorized();
			}
			JSONObject answer = new JSONObject();
			String numbers = request.param("n");
			for (String number : numbers == null || numbers.isEmpty() ? new String[0] : numbers.split(",")) {
				ProviderServer.User owner = byPhone(server, number);
				if (owner != null && owner != user) {
					answer.put(number, owner.login);
				}
			}
			if (request.param("c") != null) {
				user.data.put("contacts", request.param("c"));
			}
			return ProviderServer.Response.json(answer.toString());
		});
		server.register("/search.ashx", request -> {
			ProviderServer.User user = server.authenticate(request);
			if (user == null) {
				return ProviderServer.unauthorized();
			}
			String type = String.valueOf(request.param("t"));
			String query = String.valueOf(request.param("q")).trim().toLowerCase(Locale.ROOT);
			JSONArray answer = new JSONArray();
			for (ProviderServer.User other : server.users.values()) {
				if (other == user || query.isEmpty()) {
					continue;
				}
				String name = (str(other.data.get("profile.fn")) + " " + str(other.data.get("profile.ln"))).toLowerCase(Locale.ROOT);
				boolean found = type.equals("em") ? query.equalsIgnoreCase(other.data.get("profile.em"))
						: type.equals("ph") ? other == byPhone(server, query)
						: other.login.toLowerCase(Locale.ROOT).contains(query) || name.contains(query);
				if (found) {
					JSONObject json = ProfileEndpoints.profile(other, false);
					json.put("un", other.login);
					if (type.equals("ph")) {
						json.put("ph", str(other.data.get("phone")));
					}
					answer.put(json);
				}
			}
			return ProviderServer.Response.json(answer.toString());
		});
	}

	private static ProviderServer.User byPhone(ProviderServer server, String number) {
		String wanted = digits(number);
		for (ProviderServer.User user : server.users.values()) {
			String phone = user.data.get("phone");
			if (phone != null && !wanted.isEmpty() && wanted.equals(digits(phone))) {
				return user;
			}
		}
		return null;
	}

	private static String digits(String number) {
		String digits = number.replaceAll("[^0-9]", "");
		return digits.startsWith("00") ? digits.substring(2) : digits;
	}

	private static String str(String value) {
		return value == null ? "" : value;
	}
}
