package com.google.android.gms.location;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.GooglePlayServicesClient;

/**
 * Stand-in for Google Play services: what the location and activity clients share. connect
 * calls onConnected on the main thread's next turn; a request is a PendingIntent that the host
 * fires with its readings.
 */
abstract class ServicesClient {
	private GooglePlayServicesClient.ConnectionCallbacks callbacks;
	private boolean connected;

	ServicesClient(Context context, GooglePlayServicesClient.ConnectionCallbacks callbacks,
			GooglePlayServicesClient.OnConnectionFailedListener failedListener) {
		this.callbacks = callbacks;
	}

	public void connect() {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				connected = true;
				callbacks.onConnected(null);
			}
		});
	}

	public boolean isConnected() {
		return connected;
	}

	public void disconnect() {
		connected = false;
	}

	/** Sends a reading to the app the way it asked for it; false when nothing is requested. */
	static boolean deliver(Context context, PendingIntent request, Intent reading) {
		if (request == null) {
			return false;
		}
		try {
			request.send(context, 0, reading);
			return true;
		} catch (PendingIntent.CanceledException e) {
			return false;
		}
	}
}
