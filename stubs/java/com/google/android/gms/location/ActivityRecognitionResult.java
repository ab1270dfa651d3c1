package com.google.android.gms.location;

import android.content.Intent;

/**
 * Stand-in for Google Play services: the activity that a recognition broadcast carries.
 */
public class ActivityRecognitionResult {
	static final String EXTRA_ACTIVITY_TYPE = "com.google.android.location.internal.EXTRA_ACTIVITY_TYPE";

	private final DetectedActivity mostProbableActivity;

	private ActivityRecognitionResult(DetectedActivity activity) {
		this.mostProbableActivity = activity;
	}

	/** Null when the intent carries no result. */
	public static ActivityRecognitionResult extractResult(Intent intent) {
		if (!intent.hasExtra(EXTRA_ACTIVITY_TYPE)) {
			return null;
		}
		return new ActivityRecognitionResult(new DetectedActivity(intent.getIntExtra(EXTRA_ACTIVITY_TYPE, DetectedActivity.UNKNOWN)));
	}

	public DetectedActivity getMostProbableActivity() {
		return mostProbableActivity;
	}
}
