/*
 * Replacement of the provider's endpoints behind the profile and tell-a-friend screens: DID numbers on sale and
 * bought (/didoffers.ashx, /didbuy.ashx, /didnumbers.ashx; a number costs its area's monthly price off the
 * user's "balance"), who invited the user (/recommender.ashx), server-provided texts (/resource.ashx, from
 * config "resource.<key>[.<locale>]"), and the places web API's nearby search (under the app's "places_api_url"
 * setting), from the tables kept here.
 */
package replacement;

import java.math.BigDecimal;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONObject;

import replacement.ProviderServer.Response;
import replacement.ProviderServer.User;

public class ProfileScreensEndpoints {

	/** An area whose numbers are on sale: they start with its prefix and cost its monthly price. */
	public static class DidArea {
		final String iso, country, type, name, prefix, price;

		public DidArea(String iso, String country, String type, String name, String prefix, String price) {
			this.iso = iso;
			this.country = country;
			this.type = type;
			this.name = name;
			this.prefix = prefix;
			this.price = price;
		}
	}

	public static class Place {
		final String id, name, vicinity;
		final double lat, lng;

		public Place(String id, String name, String vicinity, double lat, double lng) {
			this.id = id;
			this.name = name;
			this.vicinity = vicinity;
			this.lat = lat;
			this.lng = lng;
		}
	}

	private static final Map<ProviderServer, ProfileScreensEndpoints> STATES = new WeakHashMap<ProviderServer, ProfileScreensEndpoints>();

	/** The areas on sale; an area's id is its index here. */
	public final List<DidArea> didAreas = new CopyOnWriteArrayList<DidArea>();
	public final List<Place> places = new CopyOnWriteArrayList<Place>();
	private final AtomicInteger mNextNumber = new AtomicInteger(100000);

	/** This server's tables (after register). */
	public static synchronized ProfileScreensEndpoints of(ProviderServer server) {
		return STATES.get(server);
	}

	public static void register(final ProviderServer server) {
		final ProfileScreensEndpoints state = new ProfileScreensEndpoints();
		synchronized (ProfileScreensEndpoints.class) {
			STATES.put(server, state);
		}
		server.register("/didoffers.ashx", request -> {
			if (server.authenticate(request) == null) {
				return ProviderServer.unauthorized();
			}
			String iso = request.param("iso");
			JSONArray answer = new JSONArray();
			Set<String> offers = new LinkedHashSet<String>();
			for (int i = 0; i < state.didAreas.size(); i++) {
				DidArea area = state.didAreas.get(i);
				if (iso == null && offers.add(area.iso + "/" + area.type)) {
					answer.put(new JSONObject().put("iso", area.iso).put("country", area.country).put("type", area.type));
				} else if (area.iso.equals(iso) && area.type.equals(request.param("type"))) {
					answer.put(new JSONObject().put("id", String.valueOf(i)).put("name", area.name)
							.put("price", area.price + " " + server.config.getOrDefault("currency", "USD")));
				}
			}
			return Response.json(answer.toString());
		});
		server.register("/didbuy.ashx", request -> {
			User user = server.authenticate(request);
			if (user == null) {
				return ProviderServer.unauthorized();
			}
			int id = Integer.parseInt(request.param("id"));
			if (id < 0 || id >= state.didAreas.size()) {
				return Response.text(404, "no such area");
			}
			DidArea area = state.didAreas.get(id);
			synchronized (user) {
				BigDecimal balance = new BigDecimal(user.data.getOrDefault("balance", "0"));
				if (balance.compareTo(new BigDecimal(area.price)) < 0) {
					return Response.text(402, "insufficient funds");
				}
				user.data.put("balance", balance.subtract(new BigDecimal(area.price)).toPlainString());
				String number = area.prefix + state.mNextNumber.getAndIncrement();
				user.data.put("did.numbers", (user.data.getOrDefault("did.numbers", "") + " " + number).trim());
				return Response.json(new JSONObject().put("number", number).toString());
			}
		});
		server.register("/didnumbers.ashx", request -> {
			User user = server.authenticate(request);
			if (user == null) {
				return ProviderServer.unauthorized();
			}
			JSONArray answer = new JSONArray();
			for (String number : user.data.getOrDefault("did.numbers", "").split(" ")) {
				if (!number.isEmpty()) {
					answer.put(new JSONObject().put("number", number));
				}
			}
			return Response.json(answer.toString());
		});
		server.register("/recommender.ashx", request -> {
			User user = server.authenticate(request);
			if (user == null) {
				return ProviderServer.unauthorized();
			}
			String number = request.param("pn");
			String known = user.data.get("recommender");
			if (number == null) {
				return Response.json(new JSONObject().put("type", known == null ? "" : "pn")
						.put("content", known == null ? "" : known).toString());
			}
			if (known != null) {
				return Response.text(409, known);
			}
			number = number.replace("+", "");
			for (User other : server.users.values()) {
				if (other != user && number.equals(other.data.get("phone"))) {
					user.data.put("recommender", number);
					return Response.ok(number);
				}
			}
			return Response.text(404, "no user has this number");
		});
		server.register("/resource.ashx", request -> {
			String key = "resource." + request.param("k");
			String locale = String.valueOf(request.param("lc"));
			String text = server.config.get(key + "." + locale);
			text = text != null ? text : server.config.get(key + "." + locale.split("-")[0]);
			text = text != null ? text : server.config.get(key);
			return text == null ? Response.text(404, "no such resource") : Response.ok(text);
		});
		// Unlike the public places web API's nearby search, which refuses a request without a
		// valid key parameter with status REQUEST_DENIED, this handler never reads a key.
		server.register("/maps/api/place/nearbysearch/json", request -> {
			// A missing location or radius makes the parsing here throw, and the server answers
			// 500, where the public API answers with status INVALID_REQUEST.
			String[] location = request.param("location").split(",");
			double lat = Double.parseDouble(location[0]);
			double lng = Double.parseDouble(location[1]);
			double radius = Double.parseDouble(request.param("radius"));
			String keyword = request.param("keyword");
			JSONArray results = new JSONArray();
			// Every place within the radius is returned in one answer, whereas the public API
			// gives at most 20 results per page and a next_page_token for the rest.
			for (Place place : state.places) {
				// The keyword is matched against the place's name only; the public API matches it
				// against all the content it indexes for a place.
				if (distance(lat, lng, place.lat, place.lng) <= radius && (keyword == null
						|| place.name.toLowerCase(Locale.ROOT).contains(keyword.toLowerCase(Locale.ROOT)))) {
					// Each result carries only place_id, name, vicinity and geometry.location,
					// fewer fields than the public API returns for a place.
					results.put(new JSONObject().put("place_id", place.id).put("name", place.name)
							.put("vicinity", place.vicinity).put("geometry", new JSONObject().put("location",
									new JSONObject().put("lat", place.lat).put("lng", place.lng))));
				}
			}
			return Response.json(new JSONObject().put("status", results.length() == 0 ? "ZERO_RESULTS" : "OK")
					.put("results", results).toString());
		});
	}

	/** Metres between two points on the earth (haversine). */
	static double distance(double lat1, double lng1, double lat2, double lng2) {
		double dLat = Math.toRadians(lat2 - lat1);
		double dLng = Math.toRadians(lng2 - lng1);
		double a = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(Math.toRadians(lat1))
				* Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
		return 6371000 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
	}
}
