/*
 * Read-only view of a node: identifier, name, lifecycle stage and network address.
 */
package de.jallavia.qetcher.client.model.v1;

public interface AvailableNode {
	String getNodeId();
	String getNodeName();
	NodeLifecycle getNodeLifecycle();
	NodeAddress getAddress();
}
