package com.google.android.gms.wearable;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for Google Play services' Wearable API. The wearables that the host pairs with
 * connectNode are the connected nodes; a message to one of them is kept in its inbox, and one to
 * any other node fails as it would when the node is out of reach.
 */
public class Wearable {
	public static final Api API = new Api();

	/** The host's side: paired node ids, and the messages sent to them as "node path". */
	private static final List<String> nodeIds = new ArrayList<String>();
	private static final List<String> inbox = new ArrayList<String>();

	public static final MessageApi MessageApi = new MessageApi() {
		public PendingResult<SendMessageResult> sendMessage(GoogleApiClient client, String nodeId, String path, byte[] data) {
			final boolean delivered;
			synchronized (nodeIds) {
				delivered = client.isConnected() && nodeIds.contains(nodeId);
				if (delivered) {
					inbox.add(nodeId + " " + path);
				}
			}
			return new PendingResult<SendMessageResult>(new SendMessageResult() {
				public Status getStatus() {
					return new Status(delivered ? Status.SUCCESS : Status.TARGET_NODE_NOT_CONNECTED);
				}
			});
		}
	};

	public static final NodeApi NodeApi = new NodeApi() {
		public PendingResult<GetConnectedNodesResult> getConnectedNodes(GoogleApiClient client) {
			final List<Node> nodes = new ArrayList<Node>();
			synchronized (nodeIds) {
				for (final String id : nodeIds) {
					nodes.add(new Node() {
						public String getId() {
							return id;
						}
					});
				}
			}
			return new PendingResult<GetConnectedNodesResult>(new GetConnectedNodesResult() {
				public List<Node> getNodes() {
					return nodes;
				}
			});
		}
	};

	public static void reset() {
		synchronized (nodeIds) {
			nodeIds.clear();
			inbox.clear();
		}
	}

	public static void connectNode(String nodeId) {
		synchronized (nodeIds) {
			nodeIds.add(nodeId);
		}
	}

	public static List<String> getInbox() {
		synchronized (nodeIds) {
			return new ArrayList<String>(inbox);
		}
	}
}
