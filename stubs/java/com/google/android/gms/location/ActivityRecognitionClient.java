package com.google.android.gms.location;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.common.GooglePlayServicesClient;

/**
 * Stand-in for Google Play services' activity recognition. The device (the host) reports what
 * the user is doing with deliverActivity, as the broadcast that the app's request names.
 */
public class ActivityRecognitionClient extends ServicesClient {
	private static PendingIntent request;

	public ActivityRecognitionClient(Context context, GooglePlayServicesClient.ConnectionCallbacks callbacks,
			GooglePlayServicesClient.OnConnectionFailedListener failedListener) {
		super(context, callbacks, failedListener);
	}

	public void requestActivityUpdates(long detectionIntervalMillis, PendingIntent callbackIntent) {
		request = callbackIntent;
	}

	public void removeActivityUpdates(PendingIntent callbackIntent) {
		if (callbackIntent.equals(request)) {
			request = null;
		}
	}

	/** The host's side: a new device, with no request. */
	public static void reset() {
		request = null;
	}

	/** The host's side: the user's activity, a DetectedActivity type. */
	public static boolean deliverActivity(Context context, int activityType) {
		return deliver(context, request, new Intent().putExtra(ActivityRecognitionResult.EXTRA_ACTIVITY_TYPE, activityType));
	}
}
