package com.google.android.gms.wearable;

/**
 * Stand-in for Google Play services' Wearable API: a paired device.
 */
public interface Node {
	public String getId();
}
