package com.google.android.gms.common.api;

/**
 * Stand-in for Google Play services: the result of a call, here known when the call returns.
 */
public class PendingResult<R> {
	private final R result;

	public PendingResult(R result) {
		this.result = result;
	}

	public R await() {
		return result;
	}
}
