/*
 * Holds one list of available nodes and hands itself to AvailableNodesImpl in build.
 */
package de.jallavia.qetcher.client.model.v1.builder;

import de.jallavia.qetcher.client.model.v1.AvailableNode;
import de.jallavia.qetcher.client.model.v1.AvailableNodes;
import de.jallavia.qetcher.client.model.v1.impl.AvailableNodesImpl;

import java.util.List;

/**
 * Mutable builder with no checks in its setters.
 */
public class AvailableNodesBuilder {

	private List<AvailableNode> availableNodes;

	/**
	 * The list of the given value is taken by reference, not copied.
	 */
	public static AvailableNodesBuilder of(AvailableNodes availableNodes) {
		return new AvailableNodesBuilder()
			.availableNodes(availableNodes.getAvailableNodes());
	}

	public List<AvailableNode> getAvailableNodes() {
		return availableNodes;
	}
	/**
	 * Stores the given list as is, so null stays null.
	 */
	public AvailableNodesBuilder availableNodes(List<AvailableNode> availableNodes) {
		this.availableNodes = availableNodes;
		return this;
	}

	public AvailableNodes build() {
		return new AvailableNodesImpl(this);
	}
}
