package br.com.quarezo.models;

/**
 * One item of the user's venue history: the venue.
 */
public class Venues {
	private Venue venue;

	public Venue getVenue() {
		return venue;
	}
}
