package br.com.quarezo.criterias;

import android.location.Location;

/**
 * Parameters of a venue search: around a location, at most quantity venues within radius metres,
 * optionally matching a query.
 */
public class VenuesCriteria {
	private Location location;
	private int quantity;
	private int radius;
	private String query;

	public Location getLocation() { return location; }
	public void setLocation(Location location) { this.location = location; }
	public int getQuantity() { return quantity; }
	public void setQuantity(int quantity) { this.quantity = quantity; }
	public int getRadius() { return radius; }
	public void setRadius(int radius) { this.radius = radius; }
	public String getQuery() { return query; }
	public void setQuery(String query) { this.query = query; }
}
