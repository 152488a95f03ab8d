/*
 * Replacement of the provider's events API and attachment store. Each user's events (calls,
 * voicemails, messages, group chats) and threads are kept in the user's data as JSON, every
 * change numbered by a per-user version that serves as Last-Modified:
 *   GET  /events/download?from=&to=[&first=1]  events changed after If-Modified-Since (304 when
 *        none), {"count":n,"events":[...]} with Last-Modified and X-Threads-Last-Modified;
 *   POST /events/upload   {"delete":[ids],"star":[ids],"unstar":[ids],"threads":[{th_number,th_type,state}]};
 *   POST /events/setRead  {"id":[ids]};
 *   GET  /events/threads  the threads' archive states.
 * Attachments: POST /attachment-chunk (r = receivers, optional thumbnail) gives an id, the file
 * follows by resumable upload to /attachment-chunk/<id>; PUT /attachment/<id> sets its receivers;
 * GET /attachment/<id> and /attachment/thumbnail/<id> serve it to its owner and receivers.
 */
package replacement;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

public class EventsEndpoints {

	public static void register(final ProviderServer server) {
		server.register("/events/", request -> {
			ProviderServer.User user = server.authenticate(request);
			if (user == null) {
				return ProviderServer.unauthorized();
			}
			synchronized (user) {
				switch (request.path.substring("/events/".length())) {
				case "download":
					return download(user, request);
				case "threads":
					return ProviderServer.Response.json(threads(user).toString());
				case "upload":
					return upload(user, new JSONObject(request.text()));
				case "setRead":
					List<JSONObject> events = events(user);
					List<JSONObject> read = find(events, new JSONObject(request.text()).getJSONArray("id"));
					for (JSONObject event : read) {
						event.put("new", 0).put("state", 2);
					}
					save(user, events, read, false);
					return ProviderServer.Response.ok("OK");
				default:
					return ProviderServer.Response.text(404, "no such method");
				}
			}
		});
		ProviderServer.Endpoint chunk = request -> {
			if ("POST".equals(request.method) && request.param("uploadType") != null) {
				return startUpload(server, request);
			}
			if ("PUT".equals(request.method)) {
				return receiveChunk(server, request);
			}
			ProviderServer.User user = server.authenticate(request);
			if (user == null) {
				return ProviderServer.unauthorized();
			}
			String id = UUID.randomUUID().toString().replace("-", "");
			ProviderServer.Attachment attachment = new ProviderServer.Attachment(user.login, null);
			attachment.participants.addAll(receivers(request.param("r")));
			server.attachments.put(id, attachment);
			if (request.files.containsKey("thumbnail")) {
				ProviderServer.Attachment thumbnail = new ProviderServer.Attachment(user.login,
						request.files.get("thumbnail"));
				thumbnail.participants.addAll(attachment.participants);
				server.attachments.put("thumbnail/" + id, thumbnail);
			}
			return ProviderServer.Response.ok(id);
		};
		server.register("/attachment-chunk", chunk);
		server.register("/attachment-chunk/", chunk);
		server.register("/attachment/", request -> {
			ProviderServer.User user = server.authenticate(request);
			String id = request.path.substring("/attachment/".length());
			ProviderServer.Attachment attachment = server.attachments.get(id);
			if (user == null) {
				return ProviderServer.unauthorized();
			}
			if (attachment == null || attachment.data == null
					|| !(attachment.owner.equals(user.login) || attachment.participants.contains(user.login))) {
				return ProviderServer.Response.text(404, "404");
			}
			if ("PUT".equals(request.method)) {
				for (String key : new String[] { id, "thumbnail/" + id }) {
					if (server.attachments.containsKey(key)) {
						server.attachments.get(key).participants.addAll(receivers(request.param("r")));
					}
				}
				return ProviderServer.Response.ok("200");
			}
			ProviderServer.Response response = new ProviderServer.Response(200, attachment.data);
			response.headers.put("Content-Type", "application/octet-stream");
			return response;
		});
	}

	/** Stores an event for the user as the provider's servers would (e.g. a call they carried). */
	public static JSONObject addEvent(ProviderServer server, String login, JSONObject event) throws Exception {
		ProviderServer.User user = server.users.get(login);
		synchronized (user) {
			List<JSONObject> events = events(user);
			event.put("source_id", events.size() + 1);
			events.add(event);
			save(user, events, Arrays.asList(event), false);
			return event;
		}
	}

	/** The user's events as the server holds them. */
	public static List<JSONObject> events(ProviderServer.User user) throws Exception {
		List<JSONObject> events = new ArrayList<>();
		JSONArray array = new JSONArray(user.data.getOrDefault("events", "[]"));
		for (int i = 0; i < array.length(); i++) {
			events.add(array.getJSONObject(i));
		}
		return events;
	}

	/** The user's threads as the server holds them. */
	public static JSONArray threads(ProviderServer.User user) throws Exception {
		return new JSONArray(user.data.getOrDefault("threads", "[]"));
	}

	private static long version(ProviderServer.User user, String key) throws Exception {
		return Long.parseLong(user.data.getOrDefault(key, "0"));
	}

	/** Keeps the events; the changed ones (and a change of the threads) get the next version. */
	private static void save(ProviderServer.User user, List<JSONObject> events, List<JSONObject> changed,
			boolean threads) throws Exception {
		long version = version(user, "events_version") + 1;
		for (JSONObject event : changed) {
			event.put("mod_timestamp", version);
		}
		user.data.put("events", new JSONArray(events).toString());
		if (!changed.isEmpty() || threads) {
			user.data.put("events_version", Long.toString(version));
		}
		if (threads) {
			user.data.put("threads_version", Long.toString(version));
		}
	}

	private static List<JSONObject> find(List<JSONObject> events, JSONArray ids) throws Exception {
		List<JSONObject> found = new ArrayList<>();
		for (JSONObject event : events) {
			for (int i = 0; i < ids.length(); i++) {
				if (event.getLong("source_id") == ids.getLong(i)) {
					found.add(event);
				}
			}
		}
		return found;
	}

	private static ProviderServer.Response download(ProviderServer.User user, ProviderServer.Request request)
			throws Exception {
		String since = request.header("If-Modified-Since");
		long after = since == null ? 0 : Long.parseLong(since);
		boolean first = "1".equals(request.param("first"));
		List<JSONObject> changed = new ArrayList<>();
		for (JSONObject event : events(user)) {
			if (event.getLong("mod_timestamp") > after && !(first && event.optInt("deleted") > 0)) {
				changed.add(event);
			}
		}
		changed.sort((a, b) -> Long.compare(a.optLong("mod_timestamp"), b.optLong("mod_timestamp")));
		ProviderServer.Response response;
		if (since != null && version(user, "events_version") <= after) {
			response = new ProviderServer.Response(304, new byte[0]);
		} else {
			int from = Math.min(Integer.parseInt(request.param("from")), changed.size());
			int to = Math.max(from, Math.min(Integer.parseInt(request.param("to")), changed.size()));
			response = ProviderServer.Response.json(new JSONObject().put("count", changed.size())
					.put("events", new JSONArray(changed.subList(from, to))).toString());
		}
		response.headers.put("Last-Modified", Long.toString(version(user, "events_version")));
		response.headers.put("X-Threads-Last-Modified", Long.toString(version(user, "threads_version")));
		return response;
	}

	private static ProviderServer.Response upload(ProviderServer.User user, JSONObject upload) throws Exception {
		List<JSONObject> events = events(user);
		List<JSONObject> changed = new ArrayList<>();
		for (JSONObject event : find(events, upload.getJSONArray("delete"))) {
			changed.add(event.put("deleted", 1));
		}
		for (JSONObject event : find(events, upload.getJSONArray("star"))) {
			changed.add(event.put("star", 1));
		}
		for (JSONObject event : find(events, upload.getJSONArray("unstar"))) {
			changed.add(event.put("star", 0));
		}
		JSONArray threads = threads(user);
		JSONArray uploaded = upload.getJSONArray("threads");
		for (int i = 0; i < uploaded.length(); i++) {
			JSONObject item = uploaded.getJSONObject(i);
			JSONObject thread = null;
			for (int j = 0; j < threads.length(); j++) {
				JSONObject known = threads.getJSONObject(j);
				if (known.getString("th_number").equals(item.getString("th_number"))
						&& known.getInt("th_type") == item.getInt("th_type")) {
					thread = known;
				}
			}
			if (thread == null) {
				thread = new JSONObject().put("th_number", item.getString("th_number"))
						.put("th_type", item.getInt("th_type"));
				threads.put(thread);
			}
			thread.put("th_archive", item.getInt("state") == 1 ? 1 : 0);
		}
		user.data.put("threads", threads.toString());
		save(user, events, changed, uploaded.length() > 0);
		return ProviderServer.Response.ok("OK");
	}

	private static List<String> receivers(String r) {
		return r == null ? new ArrayList<String>() : Arrays.asList(r.split("\\s*[,;]\\s*"));
	}

	/** Opens a resumable upload of an attachment's file: the session address carries the id. */
	private static ProviderServer.Response startUpload(ProviderServer server, ProviderServer.Request request) {
		ProviderServer.User user = server.authenticate(request);
		String id = request.path.substring("/attachment-chunk/".length());
		ProviderServer.Attachment attachment = server.attachments.get(id);
		if (user == null || attachment == null || !attachment.owner.equals(user.login)) {
			return ProviderServer.unauthorized();
		}
		attachment.data = null;
		ProviderServer.Response response = ProviderServer.Response.ok("");
		response.headers.put("Location", "http://127.0.0.1:" + server.getPort() + request.path + "?upload_id=" + id);
		return response;
	}

	/** One chunk ("Content-Range: bytes a-b/total"); 308 asks for the next, 200 ends the upload. */
	private static ProviderServer.Response receiveChunk(ProviderServer server, ProviderServer.Request request) {
		String id = request.param("upload_id");
		ProviderServer.Attachment attachment = id == null ? null : server.attachments.get(id);
		String range = request.header("Content-Range");
		if (attachment == null || range == null) {
			return ProviderServer.Response.text(404, "404");
		}
		byte[] data = attachment.data == null ? new byte[0] : attachment.data;
		byte[] joined = Arrays.copyOf(data, data.length + request.body.length);
		System.arraycopy(request.body, 0, joined, data.length, request.body.length);
		String total = range.substring(range.indexOf('/') + 1);
		if (!"*".equals(total) && joined.length >= Long.parseLong(total)) {
			attachment.data = joined;
			return ProviderServer.Response.ok(id);
		}
		attachment.data = joined;
		ProviderServer.Response response = new ProviderServer.Response(308, new byte[0]);
		response.headers.put("Range", "bytes=0-" + (joined.length - 1));
		return response;
	}
}
