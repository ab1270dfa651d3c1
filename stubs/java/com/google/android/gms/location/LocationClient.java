package com.google.android.gms.location;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Location;

import com.google.android.gms.common.GooglePlayServicesClient;

/**
 * Stand-in for Google Play services' fused location client. The device (the host) reports a
 * position with deliverLocation; it becomes the last location and goes to the app as the
 * broadcast that its request names.
 */
public class LocationClient extends ServicesClient {
	public static final String KEY_LOCATION_CHANGED = "com.google.android.location.LOCATION";

	private static Location lastLocation;
	private static PendingIntent request;
	private static LocationRequest requestParameters;

	public LocationClient(Context context, GooglePlayServicesClient.ConnectionCallbacks callbacks,
			GooglePlayServicesClient.OnConnectionFailedListener failedListener) {
		super(context, callbacks, failedListener);
	}

	public Location getLastLocation() {
		return lastLocation;
	}

	public void setMockMode(boolean isMockMode) {
	}

	public void requestLocationUpdates(LocationRequest locationRequest, PendingIntent callbackIntent) {
		requestParameters = locationRequest;
		request = callbackIntent;
	}

	public void removeLocationUpdates(PendingIntent callbackIntent) {
		if (callbackIntent.equals(request)) {
			request = null;
			requestParameters = null;
		}
	}

	/** The host's side: the request the app keeps, or null. */
	public static LocationRequest getRequest() {
		return requestParameters;
	}

	/** The host's side: a new device, with no position and no request. */
	public static void reset() {
		lastLocation = null;
		request = null;
		requestParameters = null;
	}

	/** The host's side: a new position of the device. */
	public static boolean deliverLocation(Context context, Location location) {
		lastLocation = location;
		return deliver(context, request, new Intent().putExtra(KEY_LOCATION_CHANGED, location));
	}
}
