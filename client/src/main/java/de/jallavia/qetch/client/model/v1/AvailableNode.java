/*
 * Read-only view of a node: ids, name, lifecycle state and network address.
 */
package de.jallavia.qetch.client.model.v1;

public interface AvailableNode {
	String getNodeId();

	String getNodeName();

	NodeLifecycle getNodeLifecycle();

	NodeAddress getAddress();
}
