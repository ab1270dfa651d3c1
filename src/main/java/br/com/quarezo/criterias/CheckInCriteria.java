package br.com.quarezo.criterias;

import android.location.Location;

/**
 * Parameters of a check-in: the venue, where the user is, and who sees it.
 */
public class CheckInCriteria {
	public enum BroadCastType {
		PRIVATE("private"),
		PUBLIC("public"),
		PUBLIC_TWITTER("public,twitter"),
		PUBLIC_FACEBOOK("public,facebook"),
		PUBLIC_TWITTER_FACEBOOK("public,twitter,facebook");

		/** The value of Foursquare's broadcast parameter. */
		private final String value;

		BroadCastType(String value) { this.value = value; }
		public String getValue() { return value; }
	}

	private String venueId;
	private Location location;
	private BroadCastType broadcast;

	public String getVenueId() { return venueId; }
	public void setVenueId(String venueId) { this.venueId = venueId; }
	public Location getLocation() { return location; }
	public void setLocation(Location location) { this.location = location; }
	public BroadCastType getBroadcast() { return broadcast; }
	public void setBroadcast(BroadCastType broadcast) { this.broadcast = broadcast; }
}
