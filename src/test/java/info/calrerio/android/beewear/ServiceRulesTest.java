/*
 * Checks the service's rules by starting it directly and feeding it timed locations and activity
 * events through the Play services classes. The at helper sets an explicit time on each location,
 * so a test controls both the distance and the time between locations. Distances come from degree
 * offsets around Tokyo Station. Further tests cover the venue refetch schedule under changed time
 * zones, the location interval set by mobility prediction, debug-mode check-ins, and how errors
 * surface.
 */
package info.calrerio.android.beewear;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.location.Location;

import com.google.android.gms.location.ActivityRecognitionClient;
import com.google.android.gms.location.DetectedActivity;
import com.google.android.gms.location.LocationClient;
import com.google.android.gms.wearable.MessageEvent;

import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.Calendar;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

/** The service's rules: movement validation, activity waits, update windows, mobility, errors. */
public class ServiceRulesTest extends AppTestBase {
	/**
	 * Tokyo Station's coordinates, the same point that the other test classes use.
	 */
	private static final double LAT = 35.681236, LNG = 139.767125;

	/**
	 * Starts the service itself rather than through the main screen.
	 */
	private void startService() {
		signedIn();
		app.startService(new Intent(app, VenueDetectorService.class));
		device.settle();
	}

	private void at(double lat, double lng, long time) {
		Location location = location(lat, lng);
		location.setTime(time);
		LocationClient.deliverLocation(app, location);
		device.settle();
	}

	@Test
	public void aJumpFasterThan90KmPerHourIsIgnored() {
		prefs.edit().putBoolean(app.getString(R.string.preference_item_consideration_user_activity_key), false).commit();
		startService();
		long t = System.currentTimeMillis() - 60000;
		// At this latitude, 0.00996 degrees of longitude is about 900 m. Covering it in 10 s is
		// about 324 km/h, over 90 km/h, so the second location is dropped.
		at(LAT, LNG - 0.00996, t);
		at(LAT, LNG, t + 10000);
		assertTrue(notifications().isEmpty());
		// Measured from the first location, 900 m in 130 s is about 25 km/h, under the limit. This
		// location is accepted and the suggestion follows.
		at(LAT, LNG, t + 130000);
		assertTrue(notificationTexts().contains("You are near a known venue | Blue Hive Coffee"));
	}

	@Test
	public void suggestionsWaitForTheUserToStandStill() {
		startService();
		at(LAT, LNG, System.currentTimeMillis());
		// Driving holds the suggestions back. TILTING counts as standing still here and releases
		// all three notifications.
		ActivityRecognitionClient.deliverActivity(app, DetectedActivity.IN_VEHICLE);
		device.settle();
		assertTrue(notifications().isEmpty());
		ActivityRecognitionClient.deliverActivity(app, DetectedActivity.TILTING);
		device.settle();
		assertEquals(3, notifications().size());
	}

	@Test
	public void venuesAreFetchedAgainAfter48HoursAndOnlyBetween1And7OClock() {
		TimeZone zone = TimeZone.getDefault();
		try {
			startService();
			// Starting the service fetches the history once. The alarm fired right afterwards does
			// not fetch again while the stamp is recent.
			assertEquals(1, requests("GET /v2/users/self/venuehistory"));
			device.fireAlarm("intent_alarm_update_venue_db");
			assertEquals(1, requests("GET /v2/users/self/venuehistory"));

			int utcHour = Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.HOUR_OF_DAY);
			for (int localHour : new int[] {12, 3}) {
				// Chooses the offset that makes the local hour equal localHour, with a result
				// between -12 and +11 hours. For UTC 20 and localHour 3: (3-20)%24 is -17, adding
				// 36 gives 19, %24 keeps 19, and subtracting 12 gives +7 hours. 20+7 is 27, which
				// is 3 o'clock.
				TimeZone.setDefault(new SimpleTimeZone((((localHour - utcHour) % 24 + 36) % 24 - 12) * 3600000, "test"));
				// The stamp is reset to 49 hours ago before each alarm, past the 48-hour age, so
				// only the hour decides. Only the 3 o'clock alarm fetches, raising the count to
				// two.
				prefs.edit().putLong("VENUES_FETCHED_AT", System.currentTimeMillis() - 49L * 3600 * 1000).commit();
				device.fireAlarm("intent_alarm_update_venue_db");
			}
			assertEquals(2, requests("GET /v2/users/self/venuehistory"));
		} finally {
			// The default zone is shared by the whole JVM, so it is restored even when an assert
			// fails.
			TimeZone.setDefault(zone);
		}
	}

	@Test
	public void mobilityPredictionShortensTheIntervalWhenAKnownVenueIsNear() {
		prefs.edit().putBoolean(app.getString(R.string.preference_item_mobility_prediction_key), true).commit();
		startService();
		// Before any move, the fastest interval is 180000 ms.
		assertEquals(180000, LocationClient.getRequest().getFastestInterval());
		long t = System.currentTimeMillis() - 180000;
		// These offsets are about 497 m and 249 m west of the station, a 249 m walk in three
		// minutes. That walk must bring the interval into the range checked below.
		at(LAT, LNG - 0.0055, t);
		at(LAT, LNG - 0.00275, t + 180000);
		long interval = LocationClient.getRequest().getFastestInterval();
		assertTrue("interval " + interval, 10000 <= interval && interval < 180000);
	}

	@Test
	public void mobilityPredictionTimesTheWalkFromTheUserToTheVenueAhead() {
		prefs.edit().putBoolean(app.getString(R.string.preference_item_mobility_prediction_key), true).commit();
		startService();
		long t = System.currentTimeMillis() - 300000;
		at(LAT, LNG - 0.0075, t);
		at(LAT, LNG - 0.005, t + 300000);
		// 226 m in 5 minutes, then Blue Hive Coffee 454 m ahead: 603 s of walking, of which 70 %.
		assertEquals(421000, LocationClient.getRequest().getFastestInterval(), 2000);
	}

	@Test
	public void debugModeCheckInSkipsThePost() {
		// With debug mode on, the check-in still marks the venue and notifies with a [DEBUG] text
		// that names the id and the null broadcast range. The server's check-in count stays at 5.
		prefs.edit().putBoolean(app.getString(R.string.preference_item_debug_mode_key), true).commit();
		startService();
		Intent checkin = new Intent(app, VenueDetectorService.class).setAction("intent_action_checkin").putExtra("VENUE_ID", RAMEN)
				.putExtra("CHECKIN_LOCATION", new Helper(app).parcelObject(location(LAT, LNG)));
		app.startService(checkin);
		device.settle();
		assertEquals(5, server.getCheckins().size());
		assertTrue(dataStore().getVenue(RAMEN).getIsRecentlyCheckedInAt());
		assertTrue(notificationTexts().contains("Checked in | [DEBUG] " + RAMEN + ", broadcast_range=null"));
	}

	@Test
	public void errorsOfFoursquareAnUnknownVenueAMalformedPushAndNoLocation() {
		startService();
		// A check-in for an id the store lacks ends in an error notification.
		Intent checkin = new Intent(app, VenueDetectorService.class).setAction("intent_action_checkin").putExtra("VENUE_ID", "no-such-venue")
				.putExtra("CHECKIN_LOCATION", new Helper(app).parcelObject(location(LAT, LNG)));
		app.startService(checkin);
		device.settle();
		assertTrue(notificationTexts().contains("Error | Could not check in"));

		int histories = dataStore().getActHistories().size();
		// A truncated JSON push must be dropped without adding a history.
		Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE").setPackage(app.getPackageName()).putExtra("message", "{\"push_type\":");
		app.sendBroadcast(push);
		device.settle();
		assertEquals(histories, dataStore().getActHistories().size());

		((AppWearableListenerService) device.service(AppWearableListenerService.class.getName()).get()).onMessageReceived(new MessageEvent("watch-1", "/cmd/nearvenues"));
		device.fireAlarm("intent_action_wearable_search_near_all_venues");
		assertTrue(notificationTexts().contains("Error | No location has been received yet"));

		// With the stored token set to revoked, the main screen shows the server's OAuth error as
		// a toast once a location arrives and six seconds pass.
		app.getSharedPreferences("br.com.quarezo", 0).edit().putString("ACCESS_TOKEN", "revoked").commit();
		MainActivity main = launch().get();
		at(LAT, LNG, System.currentTimeMillis());
		shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(6));
		device.settle();
		assertEquals("Error: OAuth token invalid or revoked.", ShadowToast.getTextOfLatestToast());
	}
}
