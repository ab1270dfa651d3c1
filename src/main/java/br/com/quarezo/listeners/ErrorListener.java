package br.com.quarezo.listeners;

/**
 * Failure callback shared by the Foursquare listeners; the text is Foursquare's error detail or
 * the network error.
 */
public interface ErrorListener {
	public void onError(String errorMsg);
}
