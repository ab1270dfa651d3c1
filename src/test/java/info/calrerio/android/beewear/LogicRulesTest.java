/*
 * Exercises the logic beneath the jobs with fixed inputs. It covers the after-context format, time
 * slots and classify keys, Bayes ranking and its JSON round trip, distance and bearing maths, the
 * merge of fetched with stored venues, the recent windows, angle averaging and the log ring.
 */
package info.calrerio.android.beewear;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.location.Location;

import br.com.quarezo.models.Venue;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

/** The rules the jobs rest on: act histories, the Bayes ranking, geometry, venue windows, logs. */
public class LogicRulesTest extends AppTestBase {
	private static final double LAT = 35.681236, LNG = 139.767125;

	/**
	 * Half past the given hour on one fixed day in the default time zone, so slot results do not
	 * depend on when the test runs.
	 */
	private static long at(int hour) {
		Calendar cal = Calendar.getInstance();
		cal.set(2026, Calendar.DECEMBER, 16, hour, 30, 0);
		return cal.getTimeInMillis();
	}

	@Test
	public void afterContextsFormatAndParse() {
		// Arguments run id, venue, time, action, lat, lng, after action, after venue; the context
		// orders them action_afterVenue_afterAction, so 1, "v42", 0 gives "1_v42_0".
		ActHistory followed = new ActHistory(7, "v1", at(9), 1, LAT, LNG, 0, "v42");
		assertEquals("1_v42_0", followed.getAfterContext());
		HashMap<String, String> parsed = ActHistory.parseAfterContext(followed.getAfterContext());
		assertEquals("1", parsed.get("action"));
		assertEquals("v42", parsed.get("after_venue_id"));
		assertEquals("0", parsed.get("after_action"));

		ActHistory open = new ActHistory("v1", at(9), ActHistory.ACTION.CHECK_IN, LAT, LNG);
		// With nothing after, the venue slot is "NULL" and the after action -1, and parsing leaves
		// the after venue key out.
		assertEquals("1_NULL_-1", open.getAfterContext());
		assertFalse(ActHistory.parseAfterContext(open.getAfterContext()).containsKey("after_venue_id"));
		// An unknown action number such as 7 parses as -1; text without the underscore parts
		// parses to null.
		assertEquals("-1", ActHistory.parseAfterContext("7_v1_9").get("action"));
		assertNull(ActHistory.parseAfterContext("not a context"));
	}

	@Test
	public void timeSlotsMakeTheClassifyKeys() {
		// Boundaries at half past: 4 is night, 5 to 12 morning, 13 evening, 18 night; at 9:30 the
		// key is venue id, underscore, then morning's value 3.
		assertEquals(ActHistory.TIME_SLOT.NIGHT, ActHistory.getTimeSlotFromDate(at(4)));
		assertEquals(ActHistory.TIME_SLOT.MORNING, ActHistory.getTimeSlotFromDate(at(5)));
		assertEquals(ActHistory.TIME_SLOT.MORNING, ActHistory.getTimeSlotFromDate(at(12)));
		assertEquals(ActHistory.TIME_SLOT.EVENING, ActHistory.getTimeSlotFromDate(at(13)));
		assertEquals(ActHistory.TIME_SLOT.NIGHT, ActHistory.getTimeSlotFromDate(at(18)));
		assertEquals("abc_3", ActHistory.generateClassifyKey("abc", at(9)));
	}

	@Test
	public void bayesRanksTheContextsThatFollowedAVenue() {
		BayesAfterContexts bayes = new BayesAfterContexts();
		assertEquals(0, bayes.classify("A_3").length);
		// A is seen twice in the morning, both times followed by B; C and E are seen once each at
		// 15:30.
		bayes.train(new ArrayList<ActHistory>(Arrays.asList(
				new ActHistory(1, "A", at(9), 1, 0, 0, 1, "B"),
				new ActHistory(2, "A", at(10), 1, 0, 0, 1, "B"),
				new ActHistory(3, "C", at(15), 1, 0, 0, 1, "D"),
				new ActHistory(4, "E", at(15), 1, 0, 0, 1, "E"))));
		// Scores are sums of logs, so the less negative ranks first: B's 3/4 beats D's 1/3, and
		// only two contexts come back.
		BayesClassifyResultItem[] ranked = bayes.classify("A_3");
		assertEquals("1_B_1", ranked[0].getValue());
		assertEquals(Math.log(0.5) + Math.log(3.0 / 4), ranked[0].getScore(), 1e-9);
		assertEquals("1_D_1", ranked[1].getValue());
		assertEquals(Math.log(0.5) + Math.log(1.0 / 3), ranked[1].getScore(), 1e-9);
		assertEquals(2, ranked.length);

		BayesAfterContexts restored = new BayesAfterContexts();
		// The trained counts survive a JSON text round trip; two more A_3 keys for D then make D
		// lead at log(3/5).
		restored.restoreTrainedDataFromJSONText(bayes.getTrainedDataAsJSONText());
		restored.train("1_D_1", new ArrayList<String>(Arrays.asList("A_3", "A_3")));
		assertEquals("1_D_1", restored.classify("A_3")[0].getValue());
		assertEquals(Math.log(3.0 / 5), restored.classify("A_3")[0].getScore(), 1e-9);
	}

	@Test
	public void distanceDirectionAndMovedLocation() {
		// 0.00036° of latitude is about 40 m; 0.00088° of longitude is about 79.6 m here, because
		// at 35.68° N a degree of longitude shrinks to about 0.81 of a degree of latitude.
		assertEquals(40.0, Helper.calculateDistance(LAT, LNG, LAT + 0.00036, LNG), 0.5);
		assertEquals(79.6, Helper.calculateDistance(LAT, LNG, LAT, LNG + 0.00088), 0.5);
		// Bearings run clockwise from north in degrees, so west is 270, not -90.
		assertEquals(0, Helper.calculateDirection(LAT, LNG, LAT + 0.01, LNG));
		assertEquals(90, Helper.calculateDirection(LAT, LNG, LAT, LNG + 0.01), 1);
		assertEquals(180, Helper.calculateDirection(LAT, LNG, LAT - 0.01, LNG));
		assertEquals(270, Helper.calculateDirection(LAT, LNG, LAT, LNG - 0.01), 1);
		double[] moved = Helper.calculateMovedLocation(LAT, LNG, 1000, 90);
		assertEquals(1000, Helper.calculateDistance(LAT, LNG, moved[0], moved[1]), 5);
		assertEquals(90, Helper.calculateDirection(LAT, LNG, moved[0], moved[1]), 1);
	}

	/**
	 * Builds a search reply's venue list from id and latitude pairs at one longitude, parsed
	 * through Gson as the client does.
	 */
	private static ArrayList<Venue> fetched(String... idAndLat) {
		StringBuilder json = new StringBuilder("[");
		for (int i = 0; i < idAndLat.length; i += 2) {
			json.append(i == 0 ? "" : ",").append("{\"id\":\"").append(idAndLat[i]).append("\",\"name\":\"").append(idAndLat[i])
					.append("\",\"location\":{\"lat\":").append(idAndLat[i + 1]).append(",\"lng\":").append(LNG).append("}}");
		}
		return new Gson().fromJson(json.append("]").toString(), new TypeToken<ArrayList<Venue>>(){}.getType());
	}

	@Test
	public void mergeNearVenuesPutsStoredNearbyFirstThenVisitedThenTheRestAndFilters() {
		Helper helper = new Helper(app);
		DataStore store = dataStore();
		long now = System.currentTimeMillis();
		// Stored venues are 40 m north and checked in a second ago, about 78 m north, and about
		// 300 m south; the fetched list adds "new" about 196 m north.
		store.saveVenue(new VenueData("near-checked-in", "n1", 0, now - 1000, 0L, LAT + 0.00036, LNG, null, null));
		store.saveVenue(new VenueData("near", "n2", 0, 0L, 0L, LAT + 0.0007, LNG, null, null));
		store.saveVenue(new VenueData("visited", "v", 0, 0L, 0L, LAT - 0.0027, LNG, null, null));
		Location here = new Location("test");
		here.setLatitude(LAT);
		here.setLongitude(LNG);

		ArrayList<Venue> venues = fetched("new", "35.6830", "near", "35.681936", "visited", "35.678536");
		// Range 10 puts stored venues within 100 m first, then fetched venues already stored, then
		// the rest; the last flag true drops the one checked in a second ago.
		assertEquals(Arrays.asList("near", "visited", "new"), ids(helper.mergeNearVenues(venues, store, here, 10, true, true)));
		assertEquals(Arrays.asList("near-checked-in", "near", "visited", "new"), ids(helper.mergeNearVenues(venues, store, here, 10, true, false)));
		// At range 1, a 10 m cutoff, the fetched order new, near, visited comes back unchanged.
		assertEquals(Arrays.asList("new", "near", "visited"), ids(helper.mergeNearVenues(venues, store, here, 1, true, true)));
	}

	@Test
	public void recentCheckInAndDismissWindows() {
		long now = System.currentTimeMillis(), hour = 60 * 60 * 1000;
		// The check-in window ends between 11 and 13 hours and the dismiss window between 5 and 7;
		// zero timestamps never count.
		assertTrue(new VenueData("v", "v", 0, now - 11 * hour, now - 5 * hour, 0, 0, null, null).getIsRecentlyCheckedInAt());
		assertTrue(new VenueData("v", "v", 0, now - 11 * hour, now - 5 * hour, 0, 0, null, null).getIsRecentlyDismissedNotify());
		assertFalse(new VenueData("v", "v", 0, now - 13 * hour, now - 7 * hour, 0, 0, null, null).getIsRecentlyCheckedInAt());
		assertFalse(new VenueData("v", "v", 0, now - 13 * hour, now - 7 * hour, 0, 0, null, null).getIsRecentlyDismissedNotify());
		assertFalse(new VenueData("v", "v", 0, 0L, 0L, 0, 0, null, null).getIsRecentlyCheckedInAt());
		assertFalse(new VenueData("v", "v", 0, 0L, 0L, 0, 0, null, null).getIsRecentlyDismissedNotify());
	}

	@Test
	public void directionAverageCrossesThe180DegreeSeam() {
		DirectionAverager averager = new DirectionAverager();
		// The angles straddle ±180, where a plain mean would give 0; the averager must give 180,
		// and rounding wraps -10 to 350 and 370 to 10.
		for (float angle : new float[] {170, 179, -179, -170}) {
			averager.setRotate(angle);
		}
		assertEquals(180, averager.rounding(averager.getRotate()), 1e-3);
		assertEquals(350, averager.rounding(-10), 1e-3);
		assertEquals(10, averager.rounding(370), 1e-3);
	}

	@Test
	public void loggerKeepsARingOfLinesInItsFormat() {
		Logger logger = Logger.getInstance();
		for (int i = 0; i < 50001; i++) {
			logger.log_d("Ring", "line " + i);
		}
		logger.log_w("Ring", "last");
		String[] logs = logger.getLogs();
		assertEquals(49999, logs.length);
		assertTrue(logs[logs.length - 1].matches("\\[W\\]\\d\\d:\\d\\d:\\d\\d/\\d+ Ring - last"));
		assertTrue(logs[0].endsWith("Ring - line 3"));
	}
}
