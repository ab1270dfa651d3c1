/*
 * Checks DataStore on a real SQLite file, a fresh install per test. It covers which stored venues
 * count as near a point and in what order, how single and list saves overwrite rows, when act
 * histories expire or count as recent, and that schema versions 1 to 3 open with their rows.
 */
package info.calrerio.android.beewear;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.database.sqlite.SQLiteDatabase;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The venue and history tables: near-venue filtering, upserts, history expiry, upgrades. */
public class DataStoreRulesTest extends AppTestBase {
	private static final double LAT = 35.681236, LNG = 139.767125;

	/**
	 * Only id and latitude vary, so distance from the point is purely north-south; status and both
	 * timestamps are zero, with no broadcast range or icon.
	 */
	private static VenueData venue(String id, double lat) {
		return new VenueData(id, "name " + id, 0, 0L, 0L, lat, LNG, null, null);
	}

	@Test
	public void nearVenuesLieWithinTenTimesTheRangeInMetresClosestFirst() {
		DataStore store = dataStore();
		// A degree of latitude is about 111 km, so these offsets put the venues about 300, 79 and
		// 40 m away, as their ids say.
		store.saveVenues(new ArrayList<VenueData>(Arrays.asList(venue("m300", LAT - 0.0027), venue("m79", LAT + 0.00071), venue("m40", LAT + 0.00036))));
		// Range 10 gives a 100 m cutoff and keeps m40 and m79, closest first; 50 gives 500 m and
		// all three, and 3 gives 30 m and none.
		assertEquals(Arrays.asList("m40", "m79"), ids(store.getNearVenues(LAT, LNG, 10)));
		assertEquals(Arrays.asList("m40", "m79", "m300"), ids(store.getNearVenues(LAT, LNG, 50)));
		assertEquals(Arrays.asList(), ids(store.getNearVenues(LAT, LNG, 3)));
		// At 62.83° N a degree of longitude is only about 51 km, so 0.0177° east is about 900 m
		// and falls inside 1000 m; measured as if on the equator, it would be nearly 2 km.
		store.saveVenue(new VenueData("m900east", "far north", 0, 0L, 0L, 62.83, 10.0177, null, null));
		assertEquals(Arrays.asList("m900east"), ids(store.getNearVenues(62.83, 10.0, 100)));
	}

	@Test
	public void savesUpdateOrInsertAndSavingAListDropsTheRest() {
		DataStore store = dataStore();
		store.saveVenue(venue("a", LAT));
		VenueData renamed = new VenueData("a", "Renamed", -1, 5L, 6L, LAT, LNG, "private", "http://127.0.0.1/icon.png");
		// Same id as before, so this replaces the row; the size check below shows no second row.
		store.saveVenue(renamed);
		VenueData saved = store.getVenue("a");
		assertEquals("Renamed", saved.getName());
		assertEquals(VenueData.STATUS.IGNORE, saved.getStatus());
		assertEquals("private", saved.getBroadcastRange());
		assertEquals("http://127.0.0.1/icon.png", saved.getCategoryIcons().get(0).toString());
		assertEquals(1, store.getVenues().size());

		// A list save replaces the whole table, so "a" is gone.
		store.saveVenues(new ArrayList<VenueData>(Arrays.asList(venue("b", LAT))));
		assertEquals(Arrays.asList("b"), ids(store.getVenues()));
	}

	@Test
	public void historiesExpireAfter62DaysAndTheRecentOneIsWithin6Hours() {
		DataStore store = dataStore();
		long now = System.currentTimeMillis(), hour = 60L * 60 * 1000;
		// 63 days is past the 62-day limit and 7 hours past the 6-hour window, so only "earlier"
		// remains and nothing is recent.
		store.saveActHistory(new ActHistory("old", now - 63 * 24 * hour, ActHistory.ACTION.CHECK_IN, LAT, LNG));
		store.saveActHistory(new ActHistory("earlier", now - 7 * hour, ActHistory.ACTION.CHECK_IN, LAT, LNG));
		assertEquals(Arrays.asList("earlier"), historyIds(store));
		assertNull(store.getRecentActHistory());

		store.saveActHistory(new ActHistory("recent", now - hour, ActHistory.ACTION.DISMISS, LAT, LNG));
		ActHistory recent = store.getRecentActHistory();
		recent.setAfterAction(ActHistory.ACTION.CHECK_IN);
		recent.setAfterVenueId("next");
		// Saving the fetched history updates its row rather than adding one; its context reads
		// DISMISS as 0, the after venue, then CHECK_IN as 1.
		store.saveActHistory(recent);
		assertEquals("0_next_1", store.getRecentActHistory().getAfterContext());
		assertEquals(Arrays.asList("earlier", "recent"), historyIds(store));
	}

	private static List<String> historyIds(DataStore store) {
		List<String> ids = new ArrayList<String>();
		for (ActHistory h : store.getActHistories()) {
			ids.add(h.getVenueId());
		}
		return ids;
	}

	@Test
	public void olderDatabasesAreUpgradedKeepingTheirVenues() throws Exception {
		for (int version = 1; version <= 3; version++) {
			app.deleteDatabase(DataStore.DB_FILE_NAME);
			SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(app.getDatabasePath(DataStore.DB_FILE_NAME), null);
			db.execSQL("CREATE TABLE venue (id text primary key, name text, status integer, last_checked_in_at integer, last_dismissed_notify_at integer, pos_lat real not null, pos_lng real not null, sin_lat real not null, cos_lat real not null, sin_lng real not null, cos_lng real not null"
					+ (version == 3 ? ", broadcast_range text" : "") + ");");
			if (version >= 2) {
				db.execSQL(DataStore.DB_UPDATE_TABLE_v2[0]);
			}
			db.execSQL("INSERT INTO venue VALUES ('kept', 'Kept', 0, 5, 0, 35.0, 139.0, 0, 0, 0, 0" + (version == 3 ? ", 'public'" : "") + ")");
			db.setVersion(version);
			db.close();
			// Rerunning setup closes and clears the per-process open helper, so the next DataStore
			// reopens this file at its stored version and upgrades it.
			setUpStandIns();

			DataStore store = dataStore();
			assertEquals("Kept", store.getVenue("kept").getName());
			assertEquals(version == 3 ? "public" : null, store.getVenue("kept").getBroadcastRange());
			store.saveVenue(new VenueData("new", "New", 0, 0L, 0L, LAT, LNG, "private", "http://127.0.0.1/i.png"));
			store.saveActHistory(new ActHistory("new", System.currentTimeMillis(), ActHistory.ACTION.CHECK_IN, LAT, LNG));
			assertEquals(1, store.getActHistories().size());
		}
	}
}
