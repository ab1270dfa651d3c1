package com.google.android.gms.wearable;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;

import java.util.List;

/**
 * Stand-in for Google Play services' Wearable API: the paired devices.
 */
public interface NodeApi {
	public interface GetConnectedNodesResult {
		public List<Node> getNodes();
	}

	public PendingResult<GetConnectedNodesResult> getConnectedNodes(GoogleApiClient client);
}
