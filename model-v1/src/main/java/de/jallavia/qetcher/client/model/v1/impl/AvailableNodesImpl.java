/*
 * Holds the available nodes read from an AvailableNodesBuilder. The builder's list is passed once
 * through Lists.newImmutableList in the constructor.
 */
package de.jallavia.qetcher.client.model.v1.impl;

import de.jallavia.micro.lists.Lists;
import de.jallavia.qetcher.client.model.v1.AvailableNode;
import de.jallavia.qetcher.client.model.v1.AvailableNodes;
import de.jallavia.qetcher.client.model.v1.builder.AvailableNodesBuilder;

import java.util.List;

public class AvailableNodesImpl implements AvailableNodes {
	private final List<AvailableNode> availableNodes;

	public AvailableNodesImpl(final AvailableNodesBuilder builder) {
		this.availableNodes = Lists.newImmutableList(builder.getAvailableNodes());
	}

	@Override
	public List<AvailableNode> getAvailableNodes() {
		// Returns that same stored list on every call, so later changes to the builder are not
		// read.
		return availableNodes;
	}
}
