package br.com.quarezo.listeners;

import java.util.ArrayList;

import br.com.quarezo.models.Venue;

/**
 * Callback for a venue search, called on the UI thread.
 */
public interface FoursquareVenuesResquestListener extends ErrorListener {
	public void onVenuesFetched(ArrayList<Venue> venues);
}
