/*
 * Exercises the background service through the entry points that the system and Play services use:
 * location and activity deliveries, notification actions, C2DM pushes, wearable messages, and
 * boot, battery and package broadcasts. Each test signs in or broadcasts, feeds events through the
 * Play services classes, and calls device.settle. It then checks the data store, posted
 * notifications, scheduled alarms, the test server's recorded requests and check-ins, or which
 * services are running. Helpers read the stored venue ids in sorted order, the actions of all
 * scheduled alarms, and the suggestion summary. suggestAtTokyoStation builds the shared state in
 * which suggestions are showing.
 */
package info.calrerio.android.beewear;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.PowerManager;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.ActivityRecognitionClient;
import com.google.android.gms.location.DetectedActivity;
import com.google.android.gms.location.LocationClient;
import com.google.android.gms.wearable.MessageEvent;
import com.google.android.gms.wearable.Wearable;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowPowerManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** Jobs 13 to 19: the background service's jobs, started by the system, Play services and pushes. */
public class ServiceJobsTest extends AppTestBase {

	/**
	 * The ids are sorted so that comparisons do not depend on the order in which the store returns
	 * venues.
	 */
	private List<String> storedIds() {
		List<String> ids = new ArrayList<String>();
		for (VenueData venue : dataStore().getVenues()) {
			ids.add(venue.getId());
		}
		Collections.sort(ids);
		return ids;
	}

	/**
	 * Reads each scheduled alarm's PendingIntent back to the intent it wraps and collects that
	 * intent's action. A test can then check that an alarm was set without knowing its time.
	 */
	private List<String> alarmActions() {
		List<String> actions = new ArrayList<String>();
		for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms()) {
			actions.add(shadowOf(alarm.operation).getSavedIntent().getAction());
		}
		return actions;
	}

	/** Signed in, the service running, the user standing at Tokyo Station: the suggestions show. */
	private Notification suggestAtTokyoStation() {
		signedIn();
		launch();
		LocationClient.deliverLocation(app, location(35.681236, 139.767125));
		device.settle();
		// A location alone posts nothing. Only the STILL activity that follows lets the
		// suggestions through.
		assertTrue(notifications().isEmpty());
		ActivityRecognitionClient.deliverActivity(app, DetectedActivity.STILL);
		device.settle();
		return suggestionSummary();
	}

	/**
	 * The tests treat the notification under id 10000000 as the suggestion summary. The result is
	 * null when none is posted.
	 */
	private Notification suggestionSummary() {
		return shadowOf((android.app.NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(10000000);
	}

	@Test
	public void venueDatabaseUpdateSavesTheHistoryAveragedWithCheckInsAndKeepsStates() {
		DataStore store = dataStore();
		// Blue Hive is stored with an old name, status -1 and a distant position, and a second
		// venue absent from the fetched history is stored too. The update thus has a name, a state
		// and a position to reconcile, and a venue to drop.
		store.saveVenue(new VenueData(BLUE_HIVE, "Old name", -1, 0L, 0L, 35.0, 139.0, null, null));
		store.saveVenue(new VenueData("closed", "Closed Venue", 0, 0L, 0L, 35.6, 139.7, null, null));
		// This single check-in near Tokyo Station is what the fetched position is averaged with.
		store.saveActHistory(new ActHistory(BLUE_HIVE, System.currentTimeMillis(), ActHistory.ACTION.CHECK_IN, 35.681696, 139.767225));
		signedIn();
		launch();

		// The venue missing from the fetched history is gone after the update, leaving only the
		// four fetched ids.
		assertEquals(Arrays.asList(BLUE_HIVE, RAMEN, BOOKSTORE, TEMPLE), storedIds());
		VenueData blueHive = dataStore().getVenue(BLUE_HIVE);
		assertEquals("Blue Hive Coffee", blueHive.getName());
		// The stored status -1 survives the update as IGNORE, while the name is overwritten.
		assertEquals(VenueData.STATUS.IGNORE, blueHive.getStatus());
		// Given the one check-in at 35.681696, 139.767225, these expected values are its mean with
		// a fetched position of 35.681596, 139.767125.
		assertEquals(35.681646, blueHive.getPositionLatitude(), 1e-9);
		assertEquals(139.767175, blueHive.getPositionLongitude(), 1e-9);
		assertTrue(prefs.getLong("VENUES_FETCHED_AT", 0) > 0);
		assertNull(shadowOf((android.app.NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(10000020));
		// The update also schedules its next run by alarm.
		assertTrue(alarmActions().contains("intent_alarm_update_venue_db"));
	}

	@Test
	public void standingStillNearKnownVenuesSuggestsThem() {
		Notification summary = suggestAtTokyoStation();
		assertEquals("You are near a known venue", summary.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		assertEquals("Blue Hive Coffee", summary.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		assertEquals("Do not suggest", summary.actions[0].title.toString());
		assertEquals("Check in", summary.actions[1].title.toString());
		assertTrue(notificationTexts().containsAll(Arrays.asList(
				"You are near a known venue | Blue Hive Coffee", "You are near a known venue | Marunouchi Ramen")));
		assertEquals(3, notifications().size());
	}

	@Test
	public void notificationActionsCheckInExcludeAndDismiss() throws Exception {
		Notification summary = suggestAtTokyoStation();
		Notification ramen = null;
		// Finds Marunouchi Ramen's own notification by its text, since the summary names only Blue
		// Hive.
		for (Notification n : notifications()) {
			if ("Marunouchi Ramen".equals(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT)))) {
				ramen = n;
			}
		}
		// On a per-venue notification the second action excludes the venue, while on the summary
		// the second action checks in. Both behaviours are checked below.
		ramen.actions[1].actionIntent.send();
		device.settle();
		assertEquals(VenueData.STATUS.IGNORE, dataStore().getVenue(RAMEN).getStatus());
		assertTrue(notificationTexts().contains("Will not be suggested | Marunouchi Ramen"));

		summary.actions[1].actionIntent.send();
		device.settle();
		// The newest post to the test server is the summary's check-in, and it carries the public
		// broadcast range.
		JsonObject posted = server.getCheckins().get(server.getCheckins().size() - 1);
		assertEquals(BLUE_HIVE, posted.get("venueId").getAsString());
		assertEquals("public", posted.get("broadcast").getAsString());
		assertTrue(notificationTexts().contains("Checked in | Blue Hive Coffee"));

		// Swiping the summary away fires its delete intent. That flags Blue Hive as recently
		// dismissed and records a DISMISS history.
		summary.deleteIntent.send();
		device.settle();
		assertTrue(dataStore().getVenue(BLUE_HIVE).getIsRecentlyDismissedNotify());
		ActHistory dismissed = dataStore().getRecentActHistory();
		assertEquals(ActHistory.ACTION.DISMISS, dismissed.getAction());
		assertEquals(BLUE_HIVE, dismissed.getVenueId());
	}

	@Test
	public void aNewSummaryLeavesTheActionsOfAnEarlierVenuesNotificationAlone() throws Exception {
		signedIn();
		// With user activity not considered, locations alone lead to suggestions, so no activity
		// event is delivered.
		prefs.edit().putBoolean(app.getString(R.string.preference_item_consideration_user_activity_key), false).commit();
		launch();
		long t = System.currentTimeMillis() - 300000;
		// Two locations 150 seconds apart, the second stamped now: t starts 300 seconds back, and
		// each step adds 150 seconds.
		for (android.location.Location at : new android.location.Location[] {location(35.681236, 139.768505), location(35.681596, 139.767125)}) {
			at.setTime(t += 150000);
			LocationClient.deliverLocation(app, at);
			device.settle();
		}
		// The newer summary names Blue Hive, yet Ramen's earlier notification must still carry a
		// working check-in as its first action.
		assertEquals("Blue Hive Coffee", String.valueOf(suggestionSummary().extras.getCharSequence(Notification.EXTRA_TEXT)));
		for (Notification n : notifications()) {
			if ("Marunouchi Ramen".equals(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT)))) {
				n.actions[0].actionIntent.send();
			}
		}
		device.settle();
		assertEquals(RAMEN, server.getCheckins().get(server.getCheckins().size() - 1).get("venueId").getAsString());
	}

	/** Delivers these pushes back to back, then lets the app settle. */
	private void push(String... messages) {
		// Each push is a C2DM RECEIVE broadcast limited to this package, with the JSON in the
		// message extra. Settling once after all of them lets the app handle them back to back.
		for (String message : messages) {
			Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE");
			push.addCategory(app.getPackageName());
			push.setPackage(app.getPackageName());
			push.putExtra("message", message);
			app.sendBroadcast(push);
		}
		device.settle();
	}

	@Test
	public void checkInPushStampsOrCreatesTheVenueAndLearnsIt() {
		// Two check-in pushes arrive for venues the store lacks. The first venue must be created
		// from the push's name, time and position.
		long time = System.currentTimeMillis();
		push("{\"push_type\":\"checkin\",\"venue\":{\"id\":\"harbor1\",\"name\":\"Harbor Deli\",\"time\":" + time
				+ ",\"latitude\":35.6812,\"longitude\":139.7671}}",
				"{\"push_type\":\"checkin\",\"venue\":{\"id\":\"pier2\",\"name\":\"Pier\",\"time\":" + (time + 1)
				+ ",\"latitude\":35.62,\"longitude\":139.77}}");
		VenueData created = dataStore().getVenue("harbor1");
		assertEquals("Harbor Deli", created.getName());
		assertEquals(time, created.getLastCheckedInAt());
		assertEquals(35.6812, created.getPositionLatitude(), 1e-9);
		assertEquals(139.7671, created.getPositionLongitude(), 1e-9);
		assertEquals(time + 1, dataStore().getVenue("pier2").getLastCheckedInAt());
		// The first history links harbor1 to pier2 as the venue checked in after it.
		ActHistory act = dataStore().getActHistories().get(0);
		assertEquals("harbor1", act.getVenueId());
		assertEquals(35.6812, act.getPositionLatitude(), 1e-9);
		assertEquals("pier2", act.getAfterVenueId());
		// A check-in push also schedules the alarm that dismisses suggestions.
		assertTrue(alarmActions().contains("intent_action_dismiss_suggest"));

		// A push of any other type is ignored: no venue is created and the history count stays at
		// two.
		push("{\"push_type\":\"news\",\"venue\":{\"id\":\"other3\",\"name\":\"Other\",\"time\":1,\"latitude\":1,\"longitude\":1}}");
		assertNull(dataStore().getVenue("other3"));
		assertEquals(2, dataStore().getActHistories().size());
	}

	@Test
	public void pushRegistrationSendsTheIdWithTheUserToTheBridgeServer() {
		signedIn();
		launch();
		String id = prefs.getString("GCM_REGISTRATION_ID", null);
		// The bridge server holds exactly one device entry, under 33110, and it carries the
		// registration id the app stored.
		assertEquals(Collections.singletonMap("33110", id), server.getDevices());
	}

	@Test
	public void wearableRequestSearchesNearbyNotifiesAndCallsBack() throws Exception {
		signedIn();
		launch();
		// The connected watch node gives the reply a destination, and the location gives the
		// search a centre.
		Wearable.connectNode("watch-1");
		LocationClient.deliverLocation(app, location(35.681236, 139.767125));
		device.settle();
		// The service's Play services connection drops; the reply connects anew and, once sent,
		// a reconnection sends nothing more.
		java.lang.reflect.Field client = VenueDetectorService.class.getDeclaredField("googleApiClient");
		client.setAccessible(true);
		((GoogleApiClient) client.get(device.getService(VenueDetectorService.class))).disconnect();
		// The listener service is created directly and handed the request. Its search runs from
		// the alarm fired next, and fireAlarm returns true only if that alarm was scheduled.
		AppWearableListenerService listener = (AppWearableListenerService) device.service(AppWearableListenerService.class.getName()).get();
		listener.onMessageReceived(new MessageEvent("watch-1", "/cmd/nearvenues"));
		assertTrue(device.fireAlarm("intent_action_wearable_search_near_all_venues"));
		((GoogleApiClient) client.get(device.getService(VenueDetectorService.class))).connect();
		device.settle();

		// The wearable search asks for at most 10 venues within radius 1500, and all six results
		// are posted as notifications that show a distance.
		assertTrue(server.getRequests().toString().contains("limit=10&radius=1500"));
		List<String> texts = notificationTexts();
		assertEquals(6, texts.size());
		assertTrue(texts.toString().contains("Blue Hive Coffee | 39."));
		assertTrue(texts.contains("Gyoza Corner | 900.0 m - Tokyo 2-1-1 Otemachi "));
		assertEquals(Arrays.asList("watch-1 /cmd/nearvenues/callback"), Wearable.getInbox());
	}

	@Test
	public void bootStartsTheServiceLowBatteryStopsItAndOkayResumesIt() {
		signedIn();
		// Boot starts the service, low battery stops it, and battery okay starts it again.
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		device.settle();
		assertNotNull(device.getService(VenueDetectorService.class));
		app.sendBroadcast(new Intent(Intent.ACTION_BATTERY_LOW));
		device.settle();
		assertNull(device.getService(VenueDetectorService.class));
		app.sendBroadcast(new Intent(Intent.ACTION_BATTERY_OKAY));
		device.settle();
		assertNotNull(device.getService(VenueDetectorService.class));

		// With the service stopped and its preference off, replacing this app's own package must
		// not start the service.
		app.stopService(new Intent(app, VenueDetectorService.class));
		prefs.edit().putBoolean(app.getString(R.string.preference_item_background_service_key), false).commit();
		app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_REPLACED, Uri.parse("package:" + app.getPackageName()), app, AppBroadcastReceiver.class));
		device.settle();
		assertNull(device.getService(VenueDetectorService.class));
	}

	@Test
	public void twoWakeLockingBroadcastsInARowLeaveNoLockHeld() throws Exception {
		signedIn();
		java.lang.reflect.Field held = AppBroadcastReceiver.class.getDeclaredField("wakeLock");
		held.setAccessible(true);
		held.set(null, null); // as in a new process
		// The first broadcast is only run on the main looper, not settled, so the lock it took is
		// still held when the second broadcast arrives.
		app.sendBroadcast(new Intent("intent_action_service_restart", null, app, AppBroadcastReceiver.class));
		shadowOf(android.os.Looper.getMainLooper()).idle();
		PowerManager.WakeLock first = ShadowPowerManager.getLatestWakeLock();
		assertTrue(first.isHeld());
		app.sendBroadcast(new Intent("intent_action_service_restart", null, app, AppBroadcastReceiver.class));
		device.settle();
		// Both the first lock and the newest one end up released, so the second broadcast does not
		// leave the first lock held.
		assertFalse(first.isHeld());
		assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
	}
}
