package br.com.quarezo.models;

import java.util.ArrayList;

/**
 * A Foursquare venue; photos are filled only by the venue detail.
 */
public class Venue {
	private String id;
	private String name;
	private Location location;
	private ArrayList<Category> categories;
	private Photos photos;

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public Location getLocation() {
		return location;
	}

	public ArrayList<Category> getCategories() {
		return categories;
	}

	public Photos getPhotos() {
		return photos;
	}
}
