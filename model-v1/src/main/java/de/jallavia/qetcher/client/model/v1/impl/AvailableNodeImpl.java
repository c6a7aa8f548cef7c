/*
 * Immutable view of one node: its id, name, lifecycle state and network address, read once from
 * AvailableNodeBuilder in the constructor; the getters only return these fields, and changing the
 * builder later does not affect them.
 */
package de.jallavia.qetcher.client.model.v1.impl;

import de.jallavia.qetcher.client.model.v1.AvailableNode;
import de.jallavia.qetcher.client.model.v1.NodeAddress;
import de.jallavia.qetcher.client.model.v1.NodeLifecycle;
import de.jallavia.qetcher.client.model.v1.builder.AvailableNodeBuilder;

/**
 * Built from AvailableNodeBuilder; all four values are taken as they are.
 */
public class AvailableNodeImpl implements AvailableNode {
	private final String nodeId;
	private final String nodeName;
	private final NodeLifecycle nodeLifecycle;
	private final NodeAddress address;

	public AvailableNodeImpl(final AvailableNodeBuilder builder) {
		this.nodeId = builder.getNodeId();
		this.nodeName = builder.getNodeName();
		this.nodeLifecycle = builder.getNodeLifecycle();
		// The address is the same object the builder holds, not a copy, and none of the four
		// values is checked for null.
		this.address = builder.getAddress();
	}

	@Override
	public String getNodeId() {
		return nodeId;
	}

	@Override
	public String getNodeName() {
		return nodeName;
	}

	@Override
	public NodeLifecycle getNodeLifecycle() {
		return nodeLifecycle;
	}

	@Override
	public NodeAddress getAddress() {
		return address;
	}
}
