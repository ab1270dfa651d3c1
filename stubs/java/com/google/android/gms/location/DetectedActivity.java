package com.google.android.gms.location;

/**
 * Stand-in for Google Play services: a kind of user activity.
 */
public class DetectedActivity {
	public static final int IN_VEHICLE = 0;
	public static final int STILL = 3;
	public static final int UNKNOWN = 4;
	public static final int TILTING = 5;

	private final int type;

	DetectedActivity(int type) {
		this.type = type;
	}

	public int getType() {
		return type;
	}
}
