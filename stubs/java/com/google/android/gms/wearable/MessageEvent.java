package com.google.android.gms.wearable;

/**
 * Stand-in for Google Play services' Wearable API: a message that a paired device sent.
 */
public class MessageEvent {
	private final String sourceNodeId;
	private final String path;

	public MessageEvent(String sourceNodeId, String path) {
		this.sourceNodeId = sourceNodeId;
		this.path = path;
	}

	public String getPath() {
		return path;
	}

	@Override
	public String toString() {
		return "MessageEvent[source=" + sourceNodeId + ", path=" + path + "]";
	}
}
