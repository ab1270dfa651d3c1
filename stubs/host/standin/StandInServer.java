package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Stand-in, on this machine, for the Foursquare v2 API with its OAuth sign-in, and for the
 * bridge server that keeps the devices for check-in pushes. It works from the venue data it is
 * given (stubs/data/foursquare.json): searches by distance, radius, query and limit, the user, the
 * venue history from the check-ins it holds, venue details with photos, and check-ins that it
 * records. A wrong token is refused as Foursquare refuses it.
 */
public class StandInServer {
	private final Map<String, JsonObject> venues = new LinkedHashMap<String, JsonObject>();
	/** Check-ins as {venueId, createdAt, ll, broadcast}, oldest first. */
	private final List<JsonObject> checkins = new ArrayList<JsonObject>();
	/** Registered devices: fsq_user_id to gcm_regist_id. */
	private final Map<String, String> devices = new LinkedHashMap<String, String>();
	private final List<String> requests = new ArrayList<String>();
	private final byte[] image;

	private static StandInServer running;
	private final File dataDir;
	private final HttpServer server;
	private JsonObject user;
	private String token;

	private StandInServer(File dataDir) throws IOException {
		this.dataDir = dataDir;
		image = Files.readAllBytes(new File(dataDir, "photo.png").toPath());
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", new HttpHandler() {
			public void handle(HttpExchange exchange) throws IOException {
				try {
					route(exchange);
				} catch (RuntimeException e) {
					send(exchange, 500, "text/plain", e.toString().getBytes("UTF-8"));
				}
			}
		});
	}

	/**
	 * Starts the server on a free port once, and points the app's settings at it; each call starts
	 * it again from the data file, with no check-ins, devices or requests of earlier runs.
	 */
	public static synchronized StandInServer start() throws IOException {
		if (running == null) {
			running = new StandInServer(new File(System.getProperty("standin.data", "stubs/data")));
			running.server.start();
			System.setProperty("foursquare.api.base", running.url() + "v2/");
			System.setProperty("foursquare.oauth.base", running.url() + "oauth2/");
			System.setProperty("beewear.bridge.base", running.url() + "bridge/");
		}
		running.load();
		return running;
	}

	private synchronized void load() throws IOException {
		JsonObject data = JsonParser.parseString(new String(Files.readAllBytes(new File(dataDir, "foursquare.json").toPath()), "UTF-8")).getAsJsonObject();
		user = data.getAsJsonObject("user");
		token = user.remove("token").getAsString();
		venues.clear();
		for (JsonElement venue : data.getAsJsonArray("venues")) {
			venues.put(venue.getAsJsonObject().get("id").getAsString(), venue.getAsJsonObject());
		}
		checkins.clear();
		for (JsonElement checkin : data.getAsJsonArray("checkins")) {
			checkins.add(checkin.getAsJsonObject());
		}
		devices.clear();
		requests.clear();
	}

	public String url() {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
	}

	public String getToken() {
		return token;
	}

	public synchronized List<JsonObject> getCheckins() {
		return new ArrayList<JsonObject>(checkins);
	}

	public synchronized Map<String, String> getDevices() {
		return new LinkedHashMap<String, String>(devices);
	}

	/** Each request as "METHOD path?query", oldest first. */
	public synchronized List<String> getRequests() {
		return new ArrayList<String>(requests);
	}

	private synchronized void route(HttpExchange exchange) throws IOException {
		String method = exchange.getRequestMethod();
		String path = exchange.getRequestURI().getPath();
		String query = exchange.getRequestURI().getRawQuery();
		Map<String, String> params = parse(query);
		if ("POST".equals(method)) {
			params.putAll(parse(new String(readAll(exchange.getRequestBody()), "UTF-8")));
		}
		requests.add(method + " " + path + (query == null ? "" : "?" + query));

		if (path.startsWith("/img/")) {
			send(exchange, 200, "image/png", image);
		} else if (path.equals("/oauth2/authenticate")) {
			String authorize = "/oauth2/authorize?client_id=" + encode(params.get("client_id")) + "&redirect_uri=" + encode(params.get("redirect_uri"));
			send(exchange, 200, "text/html", ("<html><body><p>Allow beeWear to use your Foursquare account?</p>"
					+ "<a href=\"" + authorize + "&allow=1\">Allow</a> <a href=\"" + authorize + "&allow=0\">Deny</a></body></html>").getBytes("UTF-8"));
		} else if (path.equals("/oauth2/authorize")) {
			String redirect = "1".equals(params.get("allow"))
					? params.get("redirect_uri") + "#access_token=" + token
					: params.get("redirect_uri") + "?error=access_denied";
			exchange.getResponseHeaders().set("Location", redirect);
			send(exchange, 302, "text/plain", new byte[0]);
		} else if (path.equals("/bridge/register-device") && "POST".equals(method)) {
			devices.put(params.get("fsq_user_id"), params.get("gcm_regist_id"));
			send(exchange, 200, "text/plain", "OK".getBytes("UTF-8"));
		} else if (path.startsWith("/v2/")) {
			api(exchange, method, path.substring(4), params);
		} else {
			send(exchange, 404, "text/plain", "Not found".getBytes("UTF-8"));
		}
	}

	private void api(HttpExchange exchange, String method, String endpoint, Map<String, String> params) throws IOException {
		// Foursquare v2 also accepts userless calls to venue search and details, authorized with
		// client_id and client_secret; this stub accepts only oauth_token, so such a call gets the
		// 401 invalid_auth reply.
		if (!token.equals(params.get("oauth_token"))) {
			error(exchange, 401, "invalid_auth", "OAuth token invalid or revoked.");
			return;
		}
		JsonObject response = new JsonObject();
		if (endpoint.equals("users/self")) {
			response.add("user", user);
		} else if (endpoint.equals("users/self/venuehistory")) {
			response.add("venues", venueHistory());
		} else if (endpoint.equals("venues/search")) {
			response.add("venues", search(params));
		} else if (endpoint.equals("checkins/add") && "POST".equals(method)) {
			JsonObject venue = venues.get(params.get("venueId"));
			if (venue == null) {
				error(exchange, 400, "param_error", "Value " + params.get("venueId") + " is invalid for venue id");
				return;
			}
			JsonObject checkin = new JsonObject();
			checkin.addProperty("venueId", params.get("venueId"));
			checkin.addProperty("createdAt", System.currentTimeMillis() / 1000);
			checkin.addProperty("ll", params.get("ll"));
			checkin.addProperty("broadcast", params.get("broadcast"));
			checkins.add(checkin);
			// A Foursquare check-in reply carries the check-in's own fields, such as its id, type
			// and createdAt, beside the venue. This stub's reply holds only the venue copy,
			// although the check-in it records does keep createdAt.
			JsonObject reply = new JsonObject();
			reply.add("venue", withUrls(venue, true));
			response.add("checkin", reply);
		} else if (endpoint.startsWith("venues/") && venues.containsKey(endpoint.substring(7))) {
			response.add("venue", withUrls(venues.get(endpoint.substring(7)), true));
		} else if (endpoint.startsWith("venues/")) {
			error(exchange, 400, "param_error", "Value " + endpoint.substring(7) + " is invalid for venue id");
			return;
		} else {
			error(exchange, 404, "endpoint_error", "Endpoint not found");
			return;
		}
		JsonObject meta = new JsonObject();
		meta.addProperty("code", 200);
		JsonObject body = new JsonObject();
		body.add("meta", meta);
		body.add("response", response);
		send(exchange, 200, "application/json", body.toString().getBytes("UTF-8"));
	}

	/** The venues within radius metres of ll whose names hold the query, nearest first, at most limit. */
	private JsonArray search(Map<String, String> params) {
		// Foursquare needs only ll or near for a search and answers a missing one with a 400
		// param_error in its JSON meta. This stub requires ll, radius and limit all to be present
		// and parseable, and it has no near. A missing or bad value throws here, and the handler
		// above turns that into a 500 plain-text reply instead.
		String[] ll = params.get("ll").split(",");
		final double lat = Double.parseDouble(ll[0]);
		final double lng = Double.parseDouble(ll[1]);
		double radius = Double.parseDouble(params.get("radius"));
		int limit = Math.min(50, Integer.parseInt(params.get("limit")));
		String query = params.get("query") == null ? null : params.get("query").toLowerCase();
		final Map<JsonObject, Double> found = new HashMap<JsonObject, Double>();
		for (JsonObject venue : venues.values()) {
			JsonObject location = venue.getAsJsonObject("location");
			double distance = distance(lat, lng, location.get("lat").getAsDouble(), location.get("lng").getAsDouble());
			if (distance <= radius && (query == null || venue.get("name").getAsString().toLowerCase().contains(query))) {
				found.put(venue, distance);
			}
		}
		List<JsonObject> nearest = new ArrayList<JsonObject>(found.keySet());
		Collections.sort(nearest, new Comparator<JsonObject>() {
			public int compare(JsonObject a, JsonObject b) {
				return Double.compare(found.get(a), found.get(b));
			}
		});
		JsonArray result = new JsonArray();
		for (JsonObject venue : nearest.subList(0, Math.min(limit, nearest.size()))) {
			JsonObject copy = withUrls(venue, false);
			copy.getAsJsonObject("location").addProperty("distance", Math.round(found.get(venue)));
			result.add(copy);
		}
		return result;
	}

	/** The venues the user has checked in at, most recent first. */
	private JsonObject venueHistory() {
		Set<String> ids = new LinkedHashSet<String>();
		for (int i = checkins.size() - 1; i >= 0; i--) {
			ids.add(checkins.get(i).get("venueId").getAsString());
		}
		JsonArray items = new JsonArray();
		for (String id : ids) {
			JsonObject item = new JsonObject();
			item.add("venue", withUrls(venues.get(id), false));
			items.add(item);
		}
		JsonObject history = new JsonObject();
		history.add("items", items);
		return history;
	}

	/** A copy of the venue whose image prefixes point at this server; photos only in the detail. */
	private JsonObject withUrls(JsonObject venue, boolean withPhotos) {
		JsonObject copy = venue.deepCopy();
		for (JsonElement category : copy.getAsJsonArray("categories")) {
			JsonObject icon = category.getAsJsonObject().getAsJsonObject("icon");
			icon.addProperty("prefix", url() + icon.get("prefix").getAsString().substring(1));
		}
		JsonArray photos = (JsonArray) copy.remove("photos");
		if (withPhotos) {
			JsonArray items = new JsonArray();
			for (JsonElement photo : photos) {
				JsonObject item = photo.getAsJsonObject().deepCopy();
				item.addProperty("prefix", url() + item.get("prefix").getAsString().substring(1));
				items.add(item);
			}
			JsonObject group = new JsonObject();
			group.add("items", items);
			JsonArray groups = new JsonArray();
			groups.add(group);
			JsonObject photosObject = new JsonObject();
			photosObject.addProperty("count", items.size());
			photosObject.add("groups", groups);
			copy.add("photos", photosObject);
		}
		return copy;
	}

	private void error(HttpExchange exchange, int code, String type, String detail) throws IOException {
		JsonObject meta = new JsonObject();
		meta.addProperty("code", code);
		meta.addProperty("errorType", type);
		meta.addProperty("errorDetail", detail);
		JsonObject body = new JsonObject();
		body.add("meta", meta);
		body.add("response", new JsonObject());
		send(exchange, code, "application/json", body.toString().getBytes("UTF-8"));
	}

	/** Great-circle distance in metres. */
	static double distance(double lat1, double lng1, double lat2, double lng2) {
		double dLat = Math.toRadians(lat2 - lat1);
		double dLng = Math.toRadians(lng2 - lng1);
		double a = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLng / 2), 2);
		return 6371000 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
	}

	private static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}

	private static Map<String, String> parse(String form) throws IOException {
		Map<String, String> params = new HashMap<String, String>();
		if (form != null && !form.isEmpty()) {
			for (String pair : form.split("&")) {
				int eq = pair.indexOf('=');
				if (eq > 0) {
					params.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
				}
			}
		}
		return params;
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		for (int n; (n = in.read(buffer)) != -1; ) {
			out.write(buffer, 0, n);
		}
		return out.toByteArray();
	}

	private static String encode(String s) throws IOException {
		return URLEncoder.encode(s, "UTF-8");
	}
}
