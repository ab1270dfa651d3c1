/*
 * Models one recorded action for a venue: the venue id, creation time, action, position, and a
 * later follow-up action and venue. Actions are stored as numbers (1 for CHECK_IN, 0 for DISMISS,
 * -1 for NOT_YET), and the conversion methods map between those numbers and the enum. Two string
 * keys are built from a record. The classify key joins the venue id with a number for the
 * time-of-day slot. The after context joins the action, the follow-up venue and the follow-up
 * action, and parseAfterContext decodes it back into a map.
 */
package info.calrerio.android.beewear;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ActHistory {
	public enum TIME_SLOT {
		MORNING,
		EVENING,
		NIGHT
	}
	public enum ACTION {
		CHECK_IN,
		DISMISS,
		NOT_YET
	}
	protected int id;
	protected String venueId;
	protected long createdAt;
	protected ACTION action;
	protected Double posLatitude;
	protected Double posLongitude;
	protected ACTION afterAction;
	protected String afterVenueId;

	/**
	 * 62 days in milliseconds, which is 5,356,800,000. The 1000L long literal keeps the product
	 * from overflowing int.
	 */
	public static long ACT_HISTORY_EXPIRES = 1000L*60*60*24*62; // msec * sec * min * hour * day
	/**
	 * 6 hours in milliseconds, which is 21,600,000.
	 */
	public static long ACT_HISTORY_RECENT_EXPIRES = 1000L*60*60*6; // msec * sec * min * hour

	/**
	 * Builds a record that has not been stored yet: id is -1 and the follow-up is NOT_YET with no
	 * venue.
	 */
	ActHistory(String venue_id, long created_at, ACTION action, double pos_lat, double pos_lng) {
		this.id = -1;
		this.venueId = venue_id;
		this.createdAt = created_at;
		this.action = action;
		this.posLatitude = pos_lat;
		this.posLongitude = pos_lng;
		this.afterAction = ACTION.NOT_YET;
		this.afterVenueId = null;
	}
	/**
	 * Builds a record from stored numbers. For action, only 1 gives CHECK_IN and any other value,
	 * including -1, gives DISMISS. For after_action, 1 gives CHECK_IN, 0 gives DISMISS and
	 * anything else gives NOT_YET.
	 */
	public ActHistory(int id, String venue_id, long created_at, int action, double pos_lat, double pos_lng, int after_action, String after_venue_id_opt) {
		this.id = id;
		this.venueId = venue_id;
		this.createdAt = created_at;
		if(action == 1) {
			this.action = ACTION.CHECK_IN;
		}
		else {
			this.action = ACTION.DISMISS;
		}
		this.posLatitude = pos_lat;
		this.posLongitude = pos_lng;
		if(after_action == 1) {
			this.afterAction = ACTION.CHECK_IN;
		}
		else if(after_action == 0) {
			this.afterAction = ACTION.DISMISS;
		}
		else {
			this.afterAction = ACTION.NOT_YET;
		}
		this.afterVenueId = after_venue_id_opt;
	}

	public int getId() { return id; }
	public String getVenueId() { return venueId; }
	public long getCreatedAt() { return createdAt; }
	public ActHistory.TIME_SLOT getCreatedTimeSlot() { return this.getTimeSlotFromDate(this.createdAt); }
	public ActHistory.ACTION getAction() { return action; }
	public Double getPositionLatitude() { return posLatitude; }
	public Double getPositionLongitude() { return posLongitude; }
	public ActHistory.ACTION getAfterAction() { return afterAction; }
	public String getAfterVenueId() { return afterVenueId; }
	/**
	 * Needs both a follow-up action and a venue. CHECK_IN, then venue "abc" with DISMISS, gives
	 * "1_abc_0"; otherwise CHECK_IN gives "1_NULL_-1".
	 */
	public String getAfterContext() {
		String ret;
		if(afterAction != ACTION.NOT_YET && afterVenueId != null) {
			ret = getActionNumberFromActionEnumValue(action) + "_" + afterVenueId + "_" + getActionNumberFromActionEnumValue(afterAction);
		}
		else {
			ret = getActionNumberFromActionEnumValue(action) + "_NULL_" + getActionNumberFromActionEnumValue(ACTION.NOT_YET);
		}
		return ret;
	}
	public String getClassifyKey() {
		return generateClassifyKey(venueId, createdAt);
	}
	/**
	 * Returns null when the text does not match the pattern. The venue part must be word
	 * characters only. Numbers pass through the enum, so "7_x_0" stores action -1. "1_NULL_-1"
	 * gives {action=1, after_action=-1} with no after_venue_id key.
	 */
	static public HashMap<String, String> parseAfterContext(String after_context) {
		Pattern p = Pattern.compile("^([\\-\\d]+)_(\\w+)_([\\-\\d]+)$");
		Matcher m = p.matcher(after_context);
		HashMap<String, String> result = null;
		if(m.matches()) {
			ActHistory.ACTION action = getActionEnumValueFromActionNumber(Integer.parseInt(m.group(1)));
			String after_venue_id = m.group(2);
			if("NULL".equals(after_venue_id)) { after_venue_id = null; }
			ActHistory.ACTION after_action = getActionEnumValueFromActionNumber(Integer.parseInt(m.group(3)));

			result = new HashMap<String, String>();
			result.put("action", "" + getActionNumberFromActionEnumValue(action));
			if(after_venue_id != null) {
				result.put("after_venue_id", after_venue_id);
			}
			result.put("after_action", "" + getActionNumberFromActionEnumValue(after_action));
		}
		return result;
	}

	///// following getter/setter methods are used from retrieved data, or for update records
	public void setAfterAction(ActHistory.ACTION after_action) {
		afterAction = after_action;
	}
	public void setAfterVenueId(String after_venue_id) {
		afterVenueId = after_venue_id;
	}

	/////
	static public int getActionNumberFromActionEnumValue(ACTION actionValue) {
		int number = -1;
		switch(actionValue) {
			case CHECK_IN: number = 1; break;
			case DISMISS: number = 0; break;
			case NOT_YET: default: number = -1; break;
		}
		return number;
	}
	static public ActHistory.ACTION getActionEnumValueFromActionNumber(int actionNumber) {
		ActHistory.ACTION action;
		switch(actionNumber) {
			case 1: action = ActHistory.ACTION.CHECK_IN; break;
			case 0: action = ActHistory.ACTION.DISMISS; break;
			case -1: default: action = ActHistory.ACTION.NOT_YET; break;
		}
		return action;
	}
	/**
	 * MORNING gives 3, EVENING gives 1 and NIGHT gives 5. These numbers end up inside classify
	 * keys.
	 */
	static public int getTimeSlotNumberFromTimeSlotEnumValue(ActHistory.TIME_SLOT time_slot) {
		int slotNumber;
		switch(time_slot) {
			case MORNING: slotNumber = 3; break;
			case EVENING: slotNumber = 1; break;
			case NIGHT: slotNumber = 5; break;
			default: slotNumber = -1;
		}
		return slotNumber;
	}
	/**
	 * Uses the default time zone of Calendar. Hours 0–4 and 18–23 are NIGHT, 5–12 are MORNING and
	 * 13–17 are EVENING.
	 */
	static public ActHistory.TIME_SLOT getTimeSlotFromDate(long time) {
		Calendar cal = Calendar.getInstance();
		cal.setTime(new Date(time));
		int hour = cal.get(Calendar.HOUR_OF_DAY);
		ActHistory.TIME_SLOT slot;
		if(hour <= 4) { slot = ActHistory.TIME_SLOT.NIGHT; }
		else if(hour <= 12) { slot = ActHistory.TIME_SLOT.MORNING; }
		else if(hour <= 17) { slot = ActHistory.TIME_SLOT.EVENING; }
		else if(hour <= 23) { slot = ActHistory.TIME_SLOT.NIGHT; }
		else { slot = null; } // never reach
		return slot;
	}
	/**
	 * Example: venue "v1" at 14:00 falls in EVENING, which gives 1, so the key is "v1_1".
	 */
	static public String generateClassifyKey(String venue_id, long time) {
		String key = venue_id + "_" + getTimeSlotNumberFromTimeSlotEnumValue(getTimeSlotFromDate(time));
		return key;
	}
}
