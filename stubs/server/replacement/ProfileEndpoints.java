/*
 * Replacement of the provider's profile endpoints (/profile.ashx, /pd.ashx) and of the customer API's
 * invitation text (api/customer/get_invitation_message/, under the app's "api_server_url" setting).
 * Profiles are kept in User.data under "profile.<field>", the fields named as /pd.ashx takes them;
 * the phone number is the one registration stored as "phone".
 */
package replacement;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Map;

import org.json.JSONObject;

public class ProfileEndpoints {

	static final String[] FIELDS = { "fn", "ln", "em", "co", "ci", "sx", "tz", "bd", "sp" };

	public static void register(final ProviderServer server) {
		server.register("/profile.ashx", request -> {
			ProviderServer.User user = server.authenticate(request);
			if (user == null) {
				return ProviderServer.unauthorized();
			}
			String other = request.param("cl");
			if (other == null || other.isEmpty()) {
				return ProviderServer.Response.json(profile(user, true).toString());
			}
			ProviderServer.User contact = server.users.get(other);
			return contact == null ? ProviderServer.Response.text(404, "404")
					: ProviderServer.Response.json(profile(contact, false).toString());
		});
		server.register("/pd.ashx", request -> {
			ProviderServer.User user = server.authenticate(request);
			if (user == null) {
				return ProviderServer.unauthorized();
			}
			if (!valid(request.params)) {
				return ProviderServer.Response.ok("400");
			}
			String email = value(request.param("em"));
			if (email != null) {
				for (ProviderServer.User other : server.users.values()) {
					if (other != user && email.equalsIgnoreCase(other.data.get("profile.em"))) {
						return ProviderServer.Response.ok("409");
					}
				}
			}
			boolean emailRefused = email != null && !email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+");
			for (String field : FIELDS) {
				if (!request.params.containsKey(field) || field.equals("em") && emailRefused) {
					continue;
				}
				String value = value(request.param(field));
				if (value == null) {
					user.data.remove("profile." + field);
				} else {
					user.data.put("profile." + field, value);
				}
			}
			return ProviderServer.Response.ok(emailRefused ? "203" : "200");
		});
		server.register("/api/customer/get_invitation_message/", request -> {
			ProviderServer.User user = request.param("login") == null ? null : server.users.get(request.param("login"));
			if (user == null) {
				return ProviderServer.Response.json("{\"errorMessage\":\"Unknown login\"}");
			}
			// the channels the app asks a text for: 2 e-mail, 3 Facebook, 4 Twitter, 6 SMS
			if (!java.util.Arrays.asList("2", "3", "4", "6").contains(request.param("type"))) {
				return ProviderServer.Response.json("{\"errorMessage\":\"Unknown invitation type\"}");
			}
			String name = (str(user.data.get("profile.fn")) + " " + str(user.data.get("profile.ln"))).trim();
			String template = server.config.getOrDefault("invitation_text",
					"%1$s invites you to free calls and messages: add %2$s as a contact.");
			return ProviderServer.Response.ok(String.format(template, name.isEmpty() ? user.login : name, user.login));
		});
	}

	/** The profile as /profile.ashx answers it; another user's e-mail is left out, the phone unless shared. */
	static JSONObject profile(ProviderServer.User user, boolean own) throws Exception {
		JSONObject json = new JSONObject();
		json.put("l", user.login);
		for (String field : FIELDS) {
			if (own || !field.equals("em")) {
				json.put(field, str(user.data.get("profile." + field)));
			}
		}
		if (own || "1".equals(user.data.get("profile.sp"))) {
			json.put("ph", str(user.data.get("phone")));
		}
		return json;
	}

	private static boolean valid(Map<String, String> params) {
		try {
			String tz = value(params.get("tz"));
			if (tz != null) {
				Integer.parseInt(tz);
			}
			String bd = value(params.get("bd"));
			if (bd != null) {
				SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
				format.setLenient(false);
				format.parse(bd);
			}
			return true;
		} catch (NumberFormatException | ParseException e) {
			return false;
		}
	}

	/** The app sends "NULL" (or nothing) for an empty value. */
	private static String value(String sent) {
		return sent == null || sent.isEmpty() || sent.equals("NULL") ? null : sent;
	}

	private static String str(String value) {
		return value == null ? "" : value;
	}
}
