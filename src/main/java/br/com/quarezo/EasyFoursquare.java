/*
 * Wraps Foursquare v2 endpoints as blocking calls. Each public query builds an ordered parameter
 * map and passes it to request. request adds the stored token and the version, sends them as a GET
 * query string or a POST form body, checks the JSON meta code and returns the response object. The
 * caller then maps one field of that object to models with Gson. Any failure inside request yields
 * null and a message in lastError, and the token sits in one private preferences file that the
 * static helpers share with the asynchronous client.
 */
package br.com.quarezo;

import android.content.Context;
import android.content.SharedPreferences;

import br.com.quarezo.criterias.CheckInCriteria;
import br.com.quarezo.criterias.VenuesCriteria;
import br.com.quarezo.listeners.AccessTokenRequestListener;
import br.com.quarezo.models.Checkin;
import br.com.quarezo.models.User;
import br.com.quarezo.models.Venue;
import br.com.quarezo.models.Venues;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Synchronous Foursquare v2 client. It uses the access token that EasyFoursquareAsync stored after
 * sign-in; each call returns null on an error, whose text getLastError then gives.
 */
public class EasyFoursquare {
	/** The API base URL is a setting, so that a run can point it at another server. */
	static final String API_BASE_URL = System.getProperty("foursquare.api.base", "https://api.foursquare.com/v2/");
	/**
	 * Sent by request as the v parameter of every call.
	 */
	static final String API_VERSION = "20140806";
	/**
	 * The token's file and key; tests write this same file and key to start signed in, so the
	 * names must stay in step.
	 */
	private static final String PREFERENCES_NAME = "br.com.quarezo";
	private static final String PREFERENCE_ACCESS_TOKEN = "ACCESS_TOKEN";

	protected Context context;
	private Gson gson = new Gson();
	/**
	 * Set only on failure and never cleared, so after a success it can still hold an older
	 * message.
	 */
	private String lastError;

	public EasyFoursquare(Context context) {
		this.context = context;
	}

	/**
	 * Grants the stored token at once; without one, the user has to sign in from the app first.
	 */
	public void requestAccess(AccessTokenRequestListener listener) {
		String token = getAccessToken(context);
		if (token != null) {
			listener.onAccessGrant(token);
		} else {
			listener.onError("Not signed in to Foursquare");
		}
	}

	public ArrayList<Venue> getVenuesNearby(VenuesCriteria criteria) {
		Map<String, String> params = new LinkedHashMap<String, String>();
		// Sent as "lat,lng"; a criteria without a location throws here, before request, so that
		// failure is not turned into a null return.
		params.put("ll", criteria.getLocation().getLatitude() + "," + criteria.getLocation().getLongitude());
		params.put("limit", "" + criteria.getQuantity());
		params.put("radius", "" + criteria.getRadius());
		if (criteria.getQuery() != null) {
			params.put("query", criteria.getQuery());
		}
		JsonObject response = request("GET", "venues/search", params);
		// The venues array becomes the list through a type token, since a plain class cannot carry
		// the element type.
		return response == null ? null : gson.<ArrayList<Venue>>fromJson(response.get("venues"), new TypeToken<ArrayList<Venue>>(){}.getType());
	}

	public User getUserInfo() {
		JsonObject response = request("GET", "users/self", new LinkedHashMap<String, String>());
		return response == null ? null : gson.fromJson(response.get("user"), User.class);
	}

	public ArrayList<Venues> getVenuesHistory() {
		JsonObject response = request("GET", "users/self/venuehistory", new LinkedHashMap<String, String>());
		// History items sit one level deeper, under venues.items, and each item wraps its venue,
		// hence the list of Venues.
		return response == null ? null : gson.<ArrayList<Venues>>fromJson(response.getAsJsonObject("venues").get("items"), new TypeToken<ArrayList<Venues>>(){}.getType());
	}

	public Venue getVenueDetail(String venue_id) {
		JsonObject response = request("GET", "venues/" + venue_id, new LinkedHashMap<String, String>());
		return response == null ? null : gson.fromJson(response.get("venue"), Venue.class);
	}

	public Checkin checkIn(CheckInCriteria criteria) {
		Map<String, String> params = new LinkedHashMap<String, String>();
		params.put("venueId", criteria.getVenueId());
		params.put("ll", criteria.getLocation().getLatitude() + "," + criteria.getLocation().getLongitude());
		// E.g. PUBLIC_TWITTER sends "public,twitter", which request encodes as public%2Ctwitter.
		params.put("broadcast", criteria.getBroadcast().getValue());
		JsonObject response = request("POST", "checkins/add", params);
		return response == null ? null : gson.fromJson(response.get("checkin"), Checkin.class);
	}

	public String getLastError() {
		return lastError;
	}

	/**
	 * Calls one endpoint with the token and API version added, and returns the "response" object
	 * of a reply whose meta code is 200.
	 */
	protected JsonObject request(String method, String path, Map<String, String> params) {
		String token = getAccessToken(context);
		if (token == null) {
			lastError = "Not signed in to Foursquare";
			return null;
		}
		// Adds to the caller's map, which each public method creates new; the LinkedHashMap keeps
		// these two last in the encoded string.
		params.put("oauth_token", token);
		params.put("v", API_VERSION);
		StringBuilder query = new StringBuilder();
		try {
			for (Map.Entry<String, String> param : params.entrySet()) {
				// Values are form-encoded in UTF-8, e.g. "ramen shop" becomes ramen+shop; keys are
				// appended as they are.
				query.append(query.length() == 0 ? "" : "&").append(param.getKey()).append("=").append(URLEncoder.encode(param.getValue(), "UTF-8"));
			}
			boolean is_post = "POST".equals(method);
			HttpURLConnection connection = (HttpURLConnection) new URL(API_BASE_URL + path + (is_post ? "" : "?" + query)).openConnection();
			connection.setRequestMethod(method);
			if (is_post) {
				connection.setDoOutput(true);
				connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
				// The body must be written before getResponseCode, which sends the request and
				// reads the reply.
				OutputStream out = connection.getOutputStream();
				out.write(query.toString().getBytes("UTF-8"));
				out.close();
			}
			int status = connection.getResponseCode();
			// For status 400 and up getInputStream throws, so the error stream is read and its
			// body still goes through the meta check below.
			String body = readAll(status < 400 ? connection.getInputStream() : connection.getErrorStream());
			connection.disconnect();
			JsonObject json = JsonParser.parseString(body).getAsJsonObject();
			JsonObject meta = json.getAsJsonObject("meta");
			// The meta code decides, not the HTTP status: a reply without meta fails as "HTTP "
			// plus the status, and a meta error uses its errorDetail when present.
			if (meta == null || meta.get("code").getAsInt() != 200) {
				lastError = meta != null && meta.has("errorDetail") ? meta.get("errorDetail").getAsString() : "HTTP " + status;
				return null;
			}
			return json.getAsJsonObject("response");
		} catch (Exception e) {
			lastError = e.toString();
			return null;
		}
	}

	private static String readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		// Copies 4096 bytes at a time until read returns -1 and decodes only the whole buffer, so
		// a UTF-8 character split across two reads stays intact.
		for (int n; (n = in.read(buffer)) != -1; ) {
			out.write(buffer, 0, n);
		}
		in.close();
		return out.toString("UTF-8");
	}

	static String getAccessToken(Context context) {
		// Null means never signed in; requestAccess and request both treat it as signed out.
		return preferences(context).getString(PREFERENCE_ACCESS_TOKEN, null);
	}

	static void saveAccessToken(Context context, String token) {
		preferences(context).edit().putString(PREFERENCE_ACCESS_TOKEN, token).commit();
	}

	private static SharedPreferences preferences(Context context) {
		return context.getApplicationContext().getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
	}
}
