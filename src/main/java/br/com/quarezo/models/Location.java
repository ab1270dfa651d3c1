package br.com.quarezo.models;

/**
 * Where a venue is; distance, in metres, comes only with a search around a point.
 */
public class Location {
	private double lat;
	private double lng;
	private String address;
	private String crossStreet;
	private String city;
	private Double distance;

	public double getLat() {
		return lat;
	}

	public double getLng() {
		return lng;
	}

	public String getAddress() {
		return address;
	}

	public String getCrossStreet() {
		return crossStreet;
	}

	public String getCity() {
		return city;
	}

	public Double getDistance() {
		return distance;
	}
}
