/*
 * Replacement of the provider's voicemail settings (/voicemail/settings: GET the user's e-mail and
 * mode, POST new ones) and voicemail greeting (/voicemail/greeting: multipart upload of "datafile",
 * GET plays it back, DELETE removes it), kept on the signed-in user.
 */
package replacement;

import java.util.Base64;

import org.json.JSONObject;

public class SettingsEndpoints {

	public static void register(final ProviderServer server) {
		server.register("/voicemail/settings", request -> {
			ProviderServer.User user = server.authenticate(request);
			if (user == null) {
				return ProviderServer.unauthorized();
			}
			if ("GET".equals(request.method)) {
				JSONObject json = new JSONObject();
				json.put("email", user.data.getOrDefault("voicemail_email", ""));
				json.put("mode", user.data.getOrDefault("voicemail_mode", "-1"));
				return ProviderServer.Response.json(json.toString());
			}
			String email = request.param("email");
			String mode = request.param("mode");
			if (email == null || !("0".equals(mode) || "-1".equals(mode))) {
				return ProviderServer.Response.text(400, "400");
			}
			user.data.put("voicemail_email", email);
			user.data.put("voicemail_mode", mode);
			return ProviderServer.Response.ok("200");
		});
		server.register("/voicemail/greeting", request -> {
			ProviderServer.User user = server.authenticate(request);
			if (user == null) {
				return ProviderServer.unauthorized();
			}
			if ("DELETE".equals(request.method)) {
				user.data.remove("voicemail_greeting");
				return ProviderServer.Response.ok("200");
			}
			if ("POST".equals(request.method)) {
				byte[] file = request.files.get("datafile");
				if (file == null || file.length == 0) {
					return ProviderServer.Response.text(400, "400");
				}
				user.data.put("voicemail_greeting", Base64.getEncoder().encodeToString(file));
				return ProviderServer.Response.ok("200");
			}
			String greeting = user.data.get("voicemail_greeting");
			if (greeting == null) {
				return ProviderServer.Response.text(404, "404");
			}
			ProviderServer.Response response = new ProviderServer.Response(200, Base64.getDecoder().decode(greeting));
			response.headers.put("Content-Type", "audio/wav");
			return response;
		});
	}
}
