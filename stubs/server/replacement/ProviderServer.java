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
		/** Query parameters and, for url-encoded bodies, the form fields. */
		public final Map<String, String> params = new LinkedHashMap<String, String>();

		Request(String method, String path, String query, Map<String, List<String>> headers, byte[] body) {
			this.method = method;
			this.path = path;
			this.headers = headers;
			this.body = body;
			parse(query);
			String type = header("Content-Type");
			if (type != null && type.startsWith("application/x-www-form-urlencoded")) {
				parse(text());
			}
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
