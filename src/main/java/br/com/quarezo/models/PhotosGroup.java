package br.com.quarezo.models;

import java.util.ArrayList;

/**
 * A group of a venue's photos.
 */
public class PhotosGroup {
	private ArrayList<PhotoItem> items;

	public ArrayList<PhotoItem> getItems() {
		return items;
	}
}
