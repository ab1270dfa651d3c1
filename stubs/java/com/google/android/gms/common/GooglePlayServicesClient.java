package com.google.android.gms.common;

import android.os.Bundle;

/**
 * Stand-in for Google Play services: the callbacks of the location and activity clients.
 */
public interface GooglePlayServicesClient {
	public interface ConnectionCallbacks {
		public void onConnected(Bundle connectionHint);
		public void onDisconnected();
	}

	public interface OnConnectionFailedListener {
		public void onConnectionFailed(ConnectionResult result);
	}
}
