/*
 * Replacement of the provider's sign-up and log-in service (a plain sign-in service): sign-up by phone
 * number in two steps (/register.ashx issues a code by SMS or by a call, /activate.ashx checks it and
 * creates the user with a SIP password), "never got the code" (/nevergot.ashx), sign-up and log-in by
 * user name (/signup.ashx, /login.ashx), operator-code activation (/opcode.ashx) and the web portal's
 * QR log-in and log-out (/api/Qr, under the app's "qr_login_server_url" setting). Answers are JSON
 * with a "status".
 * The codes issued never go back to the app: a test reads them from this server's state (sms, calls).
 */
package replacement;

import java.security.SecureRandom;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

public class RegistrationEndpoints {

	static final String SMS_TEXT = "Your Rinboo code is: %s";
	static final int MAX_CODES = 3;
	static final int MAX_ATTEMPTS = 5;

	/** A code issued to a number (country code and national part). */
	static class Pending {
		String code;
		int sent;
		int attempts;
		boolean called;
	}

	private static final Map<ProviderServer, RegistrationEndpoints> STATES = new WeakHashMap<ProviderServer, RegistrationEndpoints>();
	private static final SecureRandom RANDOM = new SecureRandom();

	/** The last text sent by SMS, by number. */
	public final Map<String, String> sms = new ConcurrentHashMap<String, String>();
	/** The last code read out by a call, by number. */
	public final Map<String, String> calls = new ConcurrentHashMap<String, String>();
	/** Where users who never got a code can be reached, by number. */
	public final Map<String, String> neverGot = new ConcurrentHashMap<String, String>();
	/** Operator codes a test issues, with the reseller each belongs to. */
	public final Map<String, String> operatorCodes = new ConcurrentHashMap<String, String>();
	/** Web portal sessions (their QR codes) logged in, with the login. */
	public final Map<String, String> qrSessions = new ConcurrentHashMap<String, String>();
	final Map<String, Pending> pending = new ConcurrentHashMap<String, Pending>();

	/** This server's sign-up state (after register). */
	public static synchronized RegistrationEndpoints of(ProviderServer server) {
		return STATES.get(server);
	}

	public static void register(final ProviderServer server) {
		final RegistrationEndpoints state = new RegistrationEndpoints();
		synchronized (RegistrationEndpoints.class) {
			STATES.put(server, state);
		}
		server.register("/register.ashx", request -> {
			String number = number(request);
			if (number == null) {
				return reply("wrong_number");
			}
			ProviderServer.User user = byPhone(server, number);
			if (user != null && user.data.get("udid") != null && user.data.get("udid").equals(request.param("udid"))) {
				return reply("account_exists", "login", user.login, "password", user.password);
			}
			Pending pending = state.pending.computeIfAbsent(number, key -> new Pending());
			synchronized (pending) {
				if ("-2".equals(request.param("mode"))) {
					if (pending.called) {
						return reply("callback_used");
					}
					pending.called = true;
					state.calls.put(number, state.issue(pending));
					return reply("callback_started");
				}
				if (pending.sent >= MAX_CODES) {
					return reply("too_many_sms");
				}
				pending.sent++;
				state.sms.put(number, String.format(SMS_TEXT, state.issue(pending)));
				return reply("sms_sent", "credit", true);
			}
		});
		server.register("/activate.ashx", request -> {
			String number = number(request);
			Pending pending = number == null ? null : state.pending.get(number);
			if (pending == null || pending.code == null) {
				return reply("wrong_code");
			}
			synchronized (pending) {
				if (pending.attempts >= MAX_ATTEMPTS) {
					return reply("too_many_attempts");
				}
				if (!pending.code.equals(request.param("code"))) {
					pending.attempts++;
					return reply("wrong_code");
				}
				state.pending.remove(number);
			}
			ProviderServer.User user = byPhone(server, number);
			if (user == null) {
				user = server.addUser(number, password());
				user.data.put("phone", number);
			}
			user.data.put("udid", String.valueOf(request.param("udid")));
			return reply("activated", "login", user.login, "password", user.password);
		});
		server.register("/nevergot.ashx", request -> {
			String number = number(request);
			if (number == null) {
				return reply("wrong_number");
			}
			state.neverGot.put(number, String.valueOf(request.param("comment")));
			return reply("ok");
		});
		server.register("/signup.ashx", request -> {
			String login = request.param("l");
			String email = request.param("e");
			if (login == null || !login.matches("[a-z][a-z0-9._\\-]{3,31}") || request.param("p") == null
					|| request.param("p").length() < 6) {
				return reply("unknown");
			}
			if (email == null || !email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
				return reply("wrong_email");
			}
			synchronized (server.users) {
				if (server.users.containsKey(login)) {
					return reply("used_login");
				}
				for (ProviderServer.User other : server.users.values()) {
					if (email.equalsIgnoreCase(other.data.get("profile.em"))) {
						return reply("used_email");
					}
				}
				ProviderServer.User user = server.addUser(login, request.param("p"));
				user.data.put("profile.em", email);
				user.data.put("profile.co", String.valueOf(request.param("iso")));
				return account(user);
			}
		});
		server.register("/login.ashx", request -> {
			ProviderServer.User user = server.authenticate(request);
			return user == null ? reply("wrong_user_pass") : account(user);
		});
		server.register("/opcode.ashx", request -> {
			ProviderServer.User user = server.authenticate(request);
			String reseller = request.param("c") == null ? null : state.operatorCodes.get(request.param("c"));
			if (user == null || reseller == null) {
				return ProviderServer.unauthorized();
			}
			user.data.put("reseller", reseller);
			return ProviderServer.Response.ok(reseller);
		});
		server.register("/api/Qr", request -> {
			ProviderServer.User user = server.authenticate(request);
			String code = request.param("c");
			if (user != null && "logout".equals(request.param("m"))) {
				state.qrSessions.values().removeIf(user.login::equals);
				return ProviderServer.Response.ok("OK");
			}
			if (user == null || code == null || code.isEmpty()) {
				return ProviderServer.unauthorized();
			}
			state.qrSessions.put(code, user.login);
			return ProviderServer.Response.ok("OK");
		});
	}

	/** Country code and national part, digits only; null when not a number. */
	static String number(ProviderServer.Request request) {
		String cc = request.param("cc");
		String national = request.param("n");
		if (cc == null || national == null || !cc.matches("[0-9]{1,4}") || !national.matches("[0-9]{5,15}")) {
			return null;
		}
		return cc + national;
	}

	static ProviderServer.User byPhone(ProviderServer server, String number) {
		for (ProviderServer.User user : server.users.values()) {
			if (number.equals(user.data.get("phone"))) {
				return user;
			}
		}
		return null;
	}

	String issue(Pending pending) {
		pending.code = String.format("%04d", RANDOM.nextInt(10000));
		pending.attempts = 0;
		return pending.code;
	}

	static String password() {
		StringBuilder password = new StringBuilder();
		for (int i = 0; i < 12; i++) {
			password.append("abcdefghijkmnpqrstuvwxyz23456789".charAt(RANDOM.nextInt(32)));
		}
		return password.toString();
	}

	static ProviderServer.Response account(ProviderServer.User user) throws Exception {
		return reply("account", "login", user.login, "password", user.password, "vippieId", user.login);
	}

	/** The answer: the status and the names and values that follow it. */
	static ProviderServer.Response reply(String status, Object... fields) throws Exception {
		JSONObject json = new JSONObject().put("status", status);
		for (int i = 0; i + 1 < fields.length; i += 2) {
			json.put((String) fields[i], fields[i + 1]);
		}
		return ProviderServer.Response.json(json.toString());
	}
}
