/*
 * Persists venues and an action history in one SQLite file. A nested open helper creates the
 * schema and upgrades it step by step, and every DataStore shares that helper through a
 * synchronized singleton. Venues are read whole, by id, or by proximity: a cosine test in SQL
 * narrows the rows, then a per-venue distance check on the device decides. Venues are written one
 * at a time as an upsert, or as a full replacement set. History rows record an action with its
 * position and a follow-up action, and each history save first purges rows older than the history
 * expiry.
 */
package info.calrerio.android.beewear;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.os.Build;
import android.util.Log;

import java.util.ArrayList;

public class DataStore {
	protected Context context;
	protected DataStoreSQLiteOpenHelper dbHelper;
	protected SQLiteDatabase db;
	static final String DB_FILE_NAME = "datastore.db";
	/**
	 * Raising this makes SQLiteOpenHelper call onUpgrade on existing files, so each new value
	 * needs its own branch there plus the same change in DB_CREATE_TABLE for fresh installs.
	 */
	static final int DB_VERSION = 4;
	/**
	 * Full current schema, run only on a fresh install, so it must already hold every column the
	 * upgrade arrays add. The sin/cos columns store precomputed trigonometry of the position so
	 * getNearVenues can compute distance in SQL with plain multiplication.
	 */
	static final String[] DB_CREATE_TABLE = {
												"CREATE TABLE venue (id text primary key, name text, status integer, last_checked_in_at integer, last_dismissed_notify_at integer, pos_lat real not null, pos_lng real not null, sin_lat real not null, cos_lat real not null, sin_lng real not null, cos_lng real not null, broadcast_range text, category_icon_url text);",
												"CREATE TABLE history (id integer primary key, venue_id text not null, created_at integer not null, action integer not null, pos_lat real not null, pos_lng real not null, after_action integer not null, after_venue_id text);",
											};
	/**
	 * Applied only when upgrading from version 1 or earlier; it creates history with its final
	 * columns, so no later step alters that table.
	 */
	static final String[] DB_UPDATE_TABLE_v2 = {
												"CREATE TABLE history (id integer primary key, venue_id text not null, created_at integer not null, action integer not null, pos_lat real not null, pos_lng real not null, after_action integer not null, after_venue_id text);",
											};
	static final String[] DB_UPDATE_TABLE_v3 = {
												"ALTER TABLE venue ADD COLUMN broadcast_range text;",
											};
	static final String[] DB_UPDATE_TABLE_v4 = {
												"ALTER TABLE venue ADD COLUMN category_icon_url text;",
											};
	/**
	 * Opening the writable database here is what runs onCreate or onUpgrade on first use; later
	 * DataStore instances get the same helper and database.
	 */
	DataStore(Context c) {
		context = c;
		dbHelper = DataStoreSQLiteOpenHelper.getInstance(context);
		db = dbHelper.getWritableDatabase();
	}
	public ArrayList<VenueData> getVenues() {
		ArrayList<VenueData> items = new ArrayList<VenueData>();
		// Columns are read back by position, so this list must keep the order of the VenueData
		// constructor arguments; the sin/cos columns are never read back.
		Cursor cursor = db.query(
									"venue",
									new String[]{"id", "name", "status", "last_checked_in_at", "last_dismissed_notify_at", "pos_lat", "pos_lng", "broadcast_range", "category_icon_url"},
									null, null, null, null, "id DESC"
								);
		for(boolean next=cursor.moveToFirst();next;next=cursor.moveToNext()) {
			VenueData item = new VenueData(
											cursor.getString(0),
											cursor.getString(1),
											cursor.getInt(2),
											cursor.getLong(3),
											cursor.getLong(4),
											cursor.getDouble(5),
											cursor.getDouble(6),
											cursor.getString(7),
											cursor.getString(8)
										);
			items.add(item);
		}
		cursor.close();

		return items;
	}
	/**
	 * Returns nearby venues, nearest first. The SQL pass keeps rows whose central angle to the
	 * point is under range/6371 radians, treating range as kilometres on a 6371 km sphere. The
	 * device pass then keeps rows whose Helper.calculateDistance result is at most range*10.
	 * Example: range=100 gives a SQL cut of about 0.0157 rad (about 100 km), then a final limit of
	 * 1000, so the SQL step only trims the candidate set.
	 */
	public ArrayList<VenueData> getNearVenues(double latitude, double longitude, double range) {
		double km_cos = Math.cos(range/6371.0);//球面の表面距離→地球内部での2点の距離を求める
		double rad_lat = Math.toRadians(latitude);//緯度
		double rad_lng = Math.toRadians(longitude);//経度
		double qsin_lat = Math.sin(rad_lat);
		double qcos_lat = Math.cos(rad_lat);
		double qsin_lng = Math.sin(rad_lng);
		double qcos_lng = Math.cos(rad_lng);

		// km_cosを用いてSQL側で大まかに絞り込み、端末側で直接距離計算をする。
		StringBuilder sb = new StringBuilder();
		sb.append("SELECT id, name, status, last_checked_in_at, last_dismissed_notify_at, pos_lat, pos_lng, broadcast_range, category_icon_url");
		// distcos is sinφ1·sinφ2 + cosφ1·cosφ2·cos(Δλ), with cos(Δλ) expanded as cosλ1·cosλ2 +
		// sinλ1·sinλ2, which is the cosine of the central angle. It grows as the venue gets
		// closer, so WHERE keeps larger values and DESC puts the nearest first; the query values
		// are concatenated as Java double strings.
		sb.append(", (sin_lat*" + qsin_lat + " + cos_lat*" + qcos_lat + "*(cos_lng*" + qcos_lng + "+sin_lng*" + qsin_lng + ")) AS distcos");
		sb.append(" FROM venue");
		sb.append(" WHERE distcos > " + km_cos);
		sb.append(" ORDER BY distcos DESC");
		ArrayList<VenueData> items = new ArrayList<VenueData>();
		Cursor cursor = db.rawQuery(sb.toString(), null);
		for(boolean next=cursor.moveToFirst();next;next=cursor.moveToNext()) {
			VenueData item = new VenueData(
											cursor.getString(0),	//id
											cursor.getString(1),	//name
											cursor.getInt(2),		//status
											cursor.getLong(3),		//last_checked_in_at
											cursor.getLong(4),		//last_dismissed_notify_at
											cursor.getDouble(5),	//pos_lat
											cursor.getDouble(6),	//pos_lng
											cursor.getString(7),	//broadcast_range
											cursor.getString(8)		//category_icon_url
										);
			items.add(item);
		}
		cursor.close();

		// 距離を計算して再度絞り込む.
		ArrayList<VenueData> qual_items = new ArrayList<VenueData>();
		double range_meter = range * 1000 * 0.01;	// currently 1/100 size. ex.) range=100 => 1000m
		// Filtering keeps the SQL order, so the result stays nearest first.
		for(VenueData v : items) {
			double distance = Helper.calculateDistance(latitude, longitude, v.getPositionLatitude(), v.getPositionLongitude());
			if (distance <= range_meter) {
				qual_items.add(v);
			}
		}
		items = qual_items;

		return items;
	}
	/**
	 * Returns null when no row has this id; saveVenue relies on that to choose between update and
	 * insert.
	 */
	public VenueData getVenue(String id) {
		VenueData data = null;
		Cursor cursor = db.rawQuery("SELECT id, name, status, last_checked_in_at, last_dismissed_notify_at, pos_lat, pos_lng, broadcast_range, category_icon_url FROM venue WHERE id = ?", new String[]{ String.valueOf(id) });
		if(cursor.moveToFirst()) {
			data = new VenueData(
											cursor.getString(0),
											cursor.getString(1),
											cursor.getInt(2),
											cursor.getLong(3),
											cursor.getLong(4),
											cursor.getDouble(5),
											cursor.getDouble(6),
											cursor.getString(7),
											cursor.getString(8)
								);
			cursor.close();
		} else {
			cursor.close();
		}
		return data;
	}
	/**
	 * These update methods change nothing when no row has the id; they never insert.
	 */
	public void updateVenueLastCheckedInAt(String id, long last_checked_in_at) {
		ContentValues cv = new ContentValues();
		cv.put("last_checked_in_at", last_checked_in_at);
		db.update("venue", cv, "id = ?", new String[]{ String.valueOf(id) });
	}
	public void updateVenueLastDismissedNotifyInAt(String id, long last_dismissed_notify_at) {
		ContentValues cv = new ContentValues();
		cv.put("last_dismissed_notify_at", last_dismissed_notify_at);
		db.update("venue", cv, "id = ?", new String[]{ String.valueOf(id) });
	}
	public void updateVenueStatus(String id, VenueData.STATUS status) {
		ContentValues cv = new ContentValues();
		// Stored as the numeric code from VenueData, the same form getStatusNumber supplies in
		// saveVenue.
		cv.put("status", VenueData.getStatusNumberFromStatusEnumValue(status));
		db.update("venue", cv, "id = ?", new String[]{ String.valueOf(id) });
	}
	/**
	 * Upsert keyed on id, ignoring null items. Every field except id goes into values; an existing
	 * row is updated in place, otherwise id is added and a row inserted. The sin/cos getters must
	 * agree with the position, since getNearVenues filters on them.
	 */
	public void saveVenue(VenueData item) {
		if (item == null) {
			return;
		}
		ContentValues values = new ContentValues();
		values.put("name", item.getName());
		values.put("status", item.getStatusNumber());
		values.put("last_checked_in_at", item.getLastCheckedInAt());
		values.put("last_dismissed_notify_at", item.getLastDismissedNotifyAt());
		values.put("broadcast_range", item.getBroadcastRange());
		values.put("pos_lat", item.getPositionLatitude());
		values.put("pos_lng", item.getPositionLongitude());
		values.put("sin_lat", item.getPositionSinLatitude());
		values.put("sin_lng", item.getPositionSinLongitude());
		values.put("cos_lat", item.getPositionCosLatitude());
		values.put("cos_lng", item.getPositionCosLongitude());
		// Only the first category icon is kept, stored as its toString form; no icons stores SQL
		// NULL.
		if (item.getCategoryIcons() != null && !item.getCategoryIcons().isEmpty()) {
			values.put("category_icon_url", item.getCategoryIcons().get(0).toString());
		} else {
			values.put("category_icon_url", (String)null);
		}

		if (getVenue(item.getId()) != null) {
			db.update("venue", values, "id = ?", new String[]{ String.valueOf(item.getId()) });
		} else {
			// IDはinsert時のみput
			values.put("id", item.getId());
			db.insert("venue", null, values);
		}
	}
	/**
	 * Makes the venue table match the list: rows whose id is missing from venues are deleted
	 * first, then each entry is upserted. An empty list deletes every venue. The id check scans
	 * the whole list for each stored row.
	 */
	public void saveVenues(ArrayList<VenueData> venues) {
		// 先に引数に含まれないIdを削除
		ArrayList<String> delete_venue_ids = new ArrayList<String>();
		Cursor cursor0 = db.rawQuery("SELECT id FROM venue;", null);
		for(boolean next0 = cursor0.moveToFirst(); next0; next0 = cursor0.moveToNext()) {
			String venue_id = cursor0.getString(0);

			boolean is_delete = true;
			for(VenueData v : venues) {
				if (v.getId().equals(venue_id)) {
					is_delete = false;
					break;
				}
			}

			if (is_delete) {
				delete_venue_ids.add(venue_id);
			}
		}
		cursor0.close();
		for(String id : delete_venue_ids) {
			log_d("saveVenues - Delete old venue = " + id);
			db.delete("venue", "id = ?", new String[]{ String.valueOf(id) });
		}

		// 引数のレコードを保存
		for(int i=0; i<venues.size(); i++) {
        	saveVenue(venues.get(i));
		}
	}
	public ActHistory getRecentActHistory() {
		ActHistory item = null;

		// Cut-off in epoch milliseconds, passed as a string argument; only rows created after now
		// minus ACT_HISTORY_RECENT_EXPIRES qualify.
		String[] args = new String[]{ System.currentTimeMillis() - ActHistory.ACT_HISTORY_RECENT_EXPIRES + "" };
		Cursor cursor = db.query(
				"history",
				new String[]{"id", "venue_id", "created_at", "action", "pos_lat", "pos_lng", "after_action", "after_venue_id"},
				"created_at > ?", args, null, null, "id DESC"
			);
		// 最新1件だけ返す
		for(boolean next=cursor.moveToFirst();next;next=cursor.moveToNext()) {
			item = new ActHistory(
					cursor.getInt       (0),
					cursor.getString    (1),
					cursor.getLong      (2),
					cursor.getInt       (3),
					cursor.getDouble    (4),
					cursor.getDouble    (5),
					cursor.getInt       (6),
					cursor.getString    (7)
				);

			break;
		}
		cursor.close();

		return item;
	}
	/**
	 * Every history row, oldest created_at first.
	 */
	public ArrayList<ActHistory> getActHistories() {
		ArrayList<ActHistory> items = new ArrayList<ActHistory>();
		Cursor cursor = db.query(
										"history",
										new String[]{"id", "venue_id", "created_at", "action", "pos_lat", "pos_lng", "after_action", "after_venue_id"},
										null, null, null, null, "created_at ASC"
									);
		for(boolean next=cursor.moveToFirst();next;next=cursor.moveToNext()) {
			ActHistory item = new ActHistory(
												cursor.getInt       (0),
												cursor.getString    (1),
												cursor.getLong      (2),
												cursor.getInt       (3),
												cursor.getDouble    (4),
												cursor.getDouble    (5),
												cursor.getInt       (6),
												cursor.getString    (7)
											);
			items.add(item);
		}
		cursor.close();
		return items;
	}
	/**
	 * Same columns and order as getActHistories, limited to one venue; an unknown id gives an
	 * empty list.
	 */
	public ArrayList<ActHistory> getActHistoriesByVenueId(String venue_id) {
		String[] args = new String[]{ venue_id };
		ArrayList<ActHistory> items = new ArrayList<ActHistory>();
		Cursor cursor = db.query(
										"history",
										new String[]{"id", "venue_id", "created_at", "action", "pos_lat", "pos_lng", "after_action", "after_venue_id"},
										"venue_id = ?", args, null, null, "created_at ASC"
									);
		for(boolean next=cursor.moveToFirst();next;next=cursor.moveToNext()) {
			ActHistory item = new ActHistory(
												cursor.getInt       (0),
												cursor.getString    (1),
												cursor.getLong      (2),
												cursor.getInt       (3),
												cursor.getDouble    (4),
												cursor.getDouble    (5),
												cursor.getInt       (6),
												cursor.getString    (7)
											);
			items.add(item);
		}
		cursor.close();
		return items;
	}
	/**
	 * Every save first deletes rows with created_at before now minus ACT_HISTORY_EXPIRES, so old
	 * history is pruned on write, not on read. An id of -1 marks an unsaved item and inserts a new
	 * row; any other id rewrites that row's fields.
	 */
	@SuppressLint("NewApi")
	public void saveActHistory(ActHistory item) {
		// expiresより古いものはdelete
		// APILevel10以下ではexecuteUpdateDeleteが存在しないためapiLevelで分岐。
		SQLiteStatement sth = db.compileStatement("DELETE FROM history WHERE created_at < ?;");
		sth.bindLong(1, System.currentTimeMillis() - ActHistory.ACT_HISTORY_EXPIRES);
		if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.GINGERBREAD_MR1) {
			sth.execute();
			Log.d("info.calrerio.android.beewear", "DataStore - saveActHistory - Deleted too old item");
		} else {
			int deleted = sth.executeUpdateDelete();
			Log.d("info.calrerio.android.beewear", "DataStore - saveActHistory - Deleted too old item = " + String.valueOf(deleted));
		}
		sth.close();
		// 保存する値
		ContentValues values = new ContentValues();
		values.put("venue_id",			item.getVenueId());
		values.put("created_at",		item.getCreatedAt());
		values.put("action",			ActHistory.getActionNumberFromActionEnumValue(item.getAction()));
		values.put("pos_lat",			item.getPositionLatitude());
		values.put("pos_lng",			item.getPositionLongitude());
		values.put("after_action",		ActHistory.getActionNumberFromActionEnumValue(item.getAfterAction()));
		values.put("after_venue_id",	item.getAfterVenueId());

		// insert or update
		if (item.getId() == -1) {
			// Insert
			long inserted_id = db.insert("history", null, values);
			Log.d("info.calrerio.android.beewear", "DataStore - saveActHistory - Insert: Id = " + String.valueOf(inserted_id));
		} else {
			// Update
			db.update("history", values,"id = \"" + item.getId() + "\"", null);
			Log.d("info.calrerio.android.beewear", "DataStore - saveActHistory - Update: Id = " + String.valueOf(item.getId()));
		}
	}

	/**
	 * One instance per process, built from the Context of the first getInstance call; synchronized
	 * so concurrent first calls do not create two helpers over the same file.
	 */
	private static class DataStoreSQLiteOpenHelper extends SQLiteOpenHelper {
		private static DataStoreSQLiteOpenHelper sSingleton = null;

		public static synchronized DataStoreSQLiteOpenHelper getInstance(Context context) {
			if (sSingleton == null) {
				sSingleton = new DataStoreSQLiteOpenHelper(context);
			}
			return sSingleton;
		}

		public DataStoreSQLiteOpenHelper(Context c) {
			super(c, DataStore.DB_FILE_NAME, null, DataStore.DB_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			// Runs only when the database file does not exist yet.
			for(int i=0; i<DB_CREATE_TABLE.length; i++) {
				db.execSQL(DB_CREATE_TABLE[i]);
			}
		}

		/**
		 * Steps are cumulative: each branch runs when the old version is below its target. A
		 * version 1 file goes through the v2, v3 and v4 steps in that order, while a version 3
		 * file runs only the v4 step.
		 */
		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// version 2のupdate
			if (oldVersion <= 1) {
				for(int i=0; i<DB_UPDATE_TABLE_v2.length; i++) {
					db.execSQL(DB_UPDATE_TABLE_v2[i]);
				}
			}

			// version 3のupdate
			if (oldVersion <= 2) {
				for(int i=0; i<DB_UPDATE_TABLE_v3.length; i++) {
					db.execSQL(DB_UPDATE_TABLE_v3[i]);
				}
			}

			// version 4のupdate, added columns(category_icon_url)
			if (oldVersion <= 3) {
				for(int i=0; i<DB_UPDATE_TABLE_v4.length; i++) {
					db.execSQL(DB_UPDATE_TABLE_v4[i]);
				}
			}
		}

	}

	/**
	 * Routes debug messages through the shared Logger under the tag "DataStore".
	 */
	private static void log_d(String mes) {
		Logger.getInstance().log_d("DataStore", mes);
	}
}
