/*
 * Holds a photo count, a summary and a list of PhotosGroup entries, exposed only through getters.
 */
package br.com.quarezo.models;

import java.util.ArrayList;

public class Photos {
	
	private int count;
	private String summary;
	private ArrayList<PhotosGroup> groups;
	
	public ArrayList<PhotosGroup> getGroups() {
		return groups;
	}
	
	public String getSummary() {
		return summary;
	}
	
	public int getCount() {
		return count;
	}

}
