package com.google.android.gms.common;

/**
 * Stand-in for Google Play services (not served for this API level): the outcome of a
 * connection or availability check.
 */
public class ConnectionResult {
	public static final int SUCCESS = 0;
	public static final int SERVICE_MISSING = 1;
}
