package br.com.quarezo.models;

/**
 * A Foursquare user.
 */
public class User {
	private long id;

	public long getId() {
		return id;
	}
}
