/*
 * Replacement of the provider's web server (its /x.ashx endpoints and the endpoints the app's http actions name),
 * which can't be had here: a small in-memory HTTP server on the JDK's com.sun.net.httpserver, started in-process by
 * the tests and by the start command on a free local port. The app reaches it only through its "web_server_url"
 * setting. Each area registers its endpoints (see the *Endpoints classes beside this one); they do the real work on
 * what is posted, against the users and data kept here.
 */
package replacement;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

public class ProviderServer {

	/** One request as the endpoints see it. */
	public static class Request {
		public final String method;
		public final String path;
		public final Map<String, List<String>> headers;
		public final byte[] body;
		/** Query parameters and, for url-encoded and multipart bodies, the form fields. */
		public final Map<String, String> params = new LinkedHashMap<String, String>();
		/** Multipart parts that carry a file name, by field name. */
		public final Map<String, byte[]> files = new LinkedHashMap<String, byte[]>();

		Request(String method, String path, String query, Map<String, List<String>> headers, byte[] body) {
			this.method = method;
			this.path = path;
			this.headers = headers;
			this.body = body;
			parse(query);
			String type = header("Content-Type");
			if (type != null && type.startsWith("application/x-www-form-urlencoded")) {
				parse(text());
			} else if (type != null && type.startsWith("multipart/form-data") && type.contains("boundary=")) {
				parseMultipart(type.substring(type.indexOf("boundary=") + 9).split(";")[0].replace("\"", "").trim());
			}
		}

		/** Splits a multipart/form-data body: text parts into params, parts with a file name into files. */
		private void parseMultipart(String boundary) {
			// ISO-8859-1 keeps one char per byte, so offsets in the text are offsets in the body
			String raw = new String(body, StandardCharsets.ISO_8859_1);
			String delimiter = "--" + boundary;
			int start = raw.indexOf(delimiter);
			while (start >= 0) {
				int headersStart = start + delimiter.length();
				if (raw.startsWith("--", headersStart)) {
					break;
				}
				int headersEnd = raw.indexOf("\r\n\r\n", headersStart);
				int next = raw.indexOf("\r\n" + delimiter, headersEnd);
				if (headersEnd < 0 || next < 0) {
					break;
				}
				String partHeaders = raw.substring(headersStart, headersEnd);
				byte[] content = java.util.Arrays.copyOfRange(body, headersEnd + 4, next);
				String name = attribute(partHeaders, "name");
				String fileName = attribute(partHeaders, "filename");
				if (name != null && fileName != null) {
					files.put(name, content);
				} else if (name != null) {
					params.put(name, new String(content, StandardCharsets.UTF_8));
				}
				start = next + 2;
			}
		}

		private static String attribute(String partHeaders, String name) {
			java.util.regex.Matcher matcher = java.util.regex.Pattern
					.compile("[; ]" + name + "=\"([^\"]*)\"").matcher(partHeaders);
			return matcher.find() ? matcher.group(1) : null;
		}

		private void parse(String encoded) {
			if (encoded == null || encoded.isEmpty()) {
				return;
			}
			for (String pair : encoded.split("&")) {
				int eq = pair.indexOf('=');
				String name = eq < 0 ? pair : pair.substring(0, eq);
				String value = eq < 0 ? "" : pair.substring(eq + 1);
				try {
					params.put(URLDecoder.decode(name, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
				} catch (java.io.UnsupportedEncodingException e) {
					throw new IllegalStateException(e);
				}
			}
		}

		public String param(String name) {
			return params.get(name);
		}

		public String header(String name) {
			for (Map.Entry<String, List<String>> entry : headers.entrySet()) {
				if (entry.getKey() != null && entry.getKey().equalsIgnoreCase(name) && !entry.getValue().isEmpty()) {
					return entry.getValue().get(0);
				}
			}
			return null;
		}

		public String text() {
			return new String(body, StandardCharsets.UTF_8);
		}
	}

	/** What an endpoint answers. */
	public static class Response {
		public final int status;
		public final Map<String, String> headers = new LinkedHashMap<String, String>();
		public final byte[] body;

		public Response(int status, byte[] body) {
			this.status = status;
			this.body = body;
		}

		public static Response text(int status, String body) {
			Response response = new Response(status, body.getBytes(StandardCharsets.UTF_8));
			response.headers.put("Content-Type", "text/plain; charset=utf-8");
			return response;
		}

		public static Response ok(String body) {
			return text(200, body);
		}

		public static Response json(String body) {
			Response response = new Response(200, body.getBytes(StandardCharsets.UTF_8));
			response.headers.put("Content-Type", "application/json; charset=utf-8");
			return response;
		}
	}

	public interface Endpoint {
		Response handle(Request request) throws Exception;
	}

	/** A user of the provider, with the data the endpoints keep for it. */
	public static class User {
		public final String login;
		public volatile String password;
		public final Map<String, String> data = new ConcurrentHashMap<String, String>();

		public User(String login, String password) {
			this.login = login;
			this.password = password;
		}
	}

	/** Users by login. */
	public final Map<String, User> users = new ConcurrentHashMap<String, User>();

	/** A file a user uploaded, with the logins it is shared with. */
	public static class Attachment {
		public final String owner;
		public volatile byte[] data;
		public final java.util.Set<String> participants = ConcurrentHashMap.newKeySet();

		public Attachment(String owner, byte[] data) {
			this.owner = owner;
			this.data = data;
		}
	}

	/** Attachments by id. */
	public final Map<String, Attachment> attachments = new ConcurrentHashMap<String, Attachment>();

	/** Server-wide values the endpoints answer from (e.g. the app versions for hello), set by tests or the start command. */
	public final Map<String, String> config = new ConcurrentHashMap<String, String>();

	/**
	 * The user whose login and password the request carries: form fields l and p, else Basic auth;
	 * null when none matches.
	 */
	public User authenticate(Request request) {
		String login = request.param("l");
		String password = request.param("p");
		String authorization = request.header("Authorization");
		if (login == null && authorization != null && authorization.startsWith("Basic ")) {
			String pair = new String(java.util.Base64.getDecoder().decode(authorization.substring(6).trim()),
					StandardCharsets.UTF_8);
			int colon = pair.indexOf(':');
			login = colon < 0 ? pair : pair.substring(0, colon);
			password = colon < 0 ? "" : pair.substring(colon + 1);
		}
		User user = login == null ? null : users.get(login);
		return user != null && user.password.equals(password) ? user : null;
	}

	/** The answer to a request whose login or password is wrong. */
	public static Response unauthorized() {
		return Response.text(401, "401");
	}

	/** A rate of the rate table: where a prefix leads and what a minute or a message there costs. */
	public static class Rate {
		public final String destination;
		public final String rate;
		public final String smsRate;

		public Rate(String destination, String rate, String smsRate) {
			this.destination = destination;
			this.rate = rate;
			this.smsRate = smsRate;
		}
	}

	/** The rate table, by dialled prefix without "+" (e.g. "4420"). */
	public final Map<String, Rate> rates = new ConcurrentHashMap<String, Rate>();

	/** Endpoints by path; a path ending in "/" serves every path below it. */
	private final Map<String, Endpoint> endpoints = new TreeMap<String, Endpoint>();
	private HttpServer server;

	public User addUser(String login, String password) {
		User user = new User(login, password);
		users.put(login, user);
		return user;
	}

	public synchronized void register(String path, Endpoint endpoint) {
		endpoints.put(path, endpoint);
	}

	private synchronized Endpoint find(String path) {
		Endpoint endpoint = endpoints.get(path);
		String best = null;
		if (endpoint == null) {
			for (String prefix : endpoints.keySet()) {
				if (prefix.endsWith("/") && path.startsWith(prefix) && (best == null || prefix.length() > best.length())) {
					best = prefix;
				}
			}
			endpoint = best == null ? null : endpoints.get(best);
		}
		return endpoint;
	}

	/** Starts on a free port of 127.0.0.1. */
	public ProviderServer start() throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", this::serve);
		server.setExecutor(java.util.concurrent.Executors.newCachedThreadPool());
		server.start();
		return this;
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	/** The value for the app's "web_server_url" setting. */
	public String getBaseUrl() {
		return "http://127.0.0.1:" + getPort() + "/";
	}

	public void stop() {
		server.stop(0);
	}

	private void serve(HttpExchange exchange) throws IOException {
		Response response;
		try {
			Request request = new Request(exchange.getRequestMethod(), exchange.getRequestURI().getPath(),
					exchange.getRequestURI().getRawQuery(), exchange.getRequestHeaders(),
					readAll(exchange.getRequestBody()));
			Endpoint endpoint = find(request.path);
			response = endpoint == null ? Response.text(404, "no such endpoint") : endpoint.handle(request);
		} catch (Exception e) {
			response = Response.text(500, String.valueOf(e));
		}
		for (Map.Entry<String, String> header : response.headers.entrySet()) {
			exchange.getResponseHeaders().set(header.getKey(), header.getValue());
		}
		boolean empty = response.body == null || response.body.length == 0;
		exchange.sendResponseHeaders(response.status, empty ? -1 : response.body.length);
		if (!empty) {
			OutputStream out = exchange.getResponseBody();
			out.write(response.body);
			out.close();
		}
		exchange.close();
	}

	static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		for (int n; (n = in.read(buffer)) > 0;) {
			out.write(buffer, 0, n);
		}
		return out.toByteArray();
	}
}
