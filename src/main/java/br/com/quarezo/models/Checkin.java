package br.com.quarezo.models;

/**
 * A check-in as Foursquare recorded it.
 */
public class Checkin {
	private Venue venue;

	public Venue getVenue() {
		return venue;
	}
}
