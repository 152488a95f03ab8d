/*
 * Replacement of the provider's push registration (/pn.ashx), where the app leaves the push token
 * of the device for the SIP server's incoming-call pushes: kept per user, "NULL" drops it.
 */
package replacement;

public class SipEndpoints {

	public static void register(final ProviderServer server) {
		server.register("/pn.ashx", new ProviderServer.Endpoint() {
			@Override
			public ProviderServer.Response handle(ProviderServer.Request request) throws Exception {
				ProviderServer.User user = server.authenticate(request);
				String token = request.param("dt");
				if (user == null || !"p".equals(request.param("t")) || token == null) {
					return ProviderServer.unauthorized();
				}
				if ("NULL".equals(token)) {
					user.data.remove("push_token");
				} else {
					user.data.put("push_token", token);
					user.data.put("push_provider", String.valueOf(request.param("pp")));
				}
				return ProviderServer.Response.ok("200");
			}
		});
	}
}
