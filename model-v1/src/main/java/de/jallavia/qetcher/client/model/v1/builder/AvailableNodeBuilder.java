/*
 * Mutable fluent builder for AvailableNode values. Each setter stores one field and returns the
 * same builder so calls chain, and getters expose the stored fields. build() hands the whole
 * builder to AvailableNodeImpl. of copies all four fields from an existing node, so a caller can
 * change one of them, such as the lifecycle, and build again. Nothing is validated here, so any
 * field never set stays null.
 */
package de.jallavia.qetcher.client.model.v1.builder;

import de.jallavia.qetcher.client.model.v1.AvailableNode;
import de.jallavia.qetcher.client.model.v1.NodeAddress;
import de.jallavia.qetcher.client.model.v1.NodeLifecycle;
import de.jallavia.qetcher.client.model.v1.impl.AvailableNodeImpl;

public class AvailableNodeBuilder {

	private String nodeId;
	private String nodeName;
	private NodeLifecycle nodeLifecycle;
	private NodeAddress address;

	public static AvailableNodeBuilder of(AvailableNode availableNode) {
		return new AvailableNodeBuilder()
			.nodeId(availableNode.getNodeId())
			.nodeName(availableNode.getNodeName())
			.nodeLifecycle(availableNode.getNodeLifecycle())
			.address(availableNode.getAddress());
	}

	public String getNodeId() {
		return nodeId;
	}
	public AvailableNodeBuilder nodeId(String nodeId) {
		this.nodeId = nodeId;
		return this;
	}
	public String getNodeName() {
		return nodeName;
	}
	public AvailableNodeBuilder nodeName(String nodeName) {
		this.nodeName = nodeName;
		return this;
	}
	public NodeLifecycle getNodeLifecycle() {
		return nodeLifecycle;
	}
	public AvailableNodeBuilder nodeLifecycle(NodeLifecycle nodeLifecycle) {
		this.nodeLifecycle = nodeLifecycle;
		return this;
	}
	public NodeAddress getAddress() {
		return address;
	}
	public AvailableNodeBuilder address(NodeAddress address) {
		this.address = address;
		return this;
	}

	public AvailableNode build() {
		return new AvailableNodeImpl(this);
	}
}
