/*
 * Keeps the latest node list split into fully functional nodes and all other nodes, each list in
 * its own atomic reference so that a reader on another thread sees a whole list. setNodes replaces
 * both lists. getNodes joins them with the fully functional nodes first. getRandomNode picks
 * uniformly from the fully functional list and falls back to the other list only when the first is
 * empty.
 */
package de.jallavia.qetch.client.impl.lookup;

import de.jallavia.qetcher.client.model.v1.AvailableNode;
import de.jallavia.qetcher.client.model.v1.NodeLifecycle;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NodesHolder {
	private static final Logger LOG = LoggerFactory.getLogger(NodesHolder.class);

	/**
	 * Each list is replaced as a whole by setNodes and never changed in place; both start empty,
	 * so reads before the first setNodes find no nodes.
	 */
	private final AtomicReference<List<AvailableNode>> fullyFunctionalNodes;
	private final AtomicReference<List<AvailableNode>> otherNodes;

	public NodesHolder() {
		fullyFunctionalNodes = new AtomicReference<>(Collections.emptyList());
		otherNodes = new AtomicReference<>(Collections.emptyList());
	}

	/**
	 * Makes two passes over the input; every node lands in exactly one list because the two
	 * predicates are complements.
	 */
	public void setNodes(final List<AvailableNode> availableNodes) {
		fullyFunctionalNodes.set(availableNodes.stream()
				.filter(this::isFullyFunctionalNode)
				.collect(Collectors.toList()));

		otherNodes.set(availableNodes.stream()
				.filter(this::isOtherNode)
				.collect(Collectors.toList()));

	}

	private boolean isFullyFunctionalNode(final AvailableNode node) {
		return node.getNodeLifecycle() == NodeLifecycle.FULLY_FUNCTIONAL;
	}

	private boolean isOtherNode(final AvailableNode node) {
		return !isFullyFunctionalNode(node);
	}

	public List<AvailableNode> getNodes() {
		final List<AvailableNode> currentFullyFunctionalNodes = fullyFunctionalNodes.get();
		final List<AvailableNode> currentOtherNodes = otherNodes.get();
		// The new list is sized up front and built fresh on each call, so callers may change it
		// without touching the held lists.
		final List<AvailableNode> availableNodes = new ArrayList<>(currentFullyFunctionalNodes.size() + currentOtherNodes.size());
		availableNodes.addAll(currentFullyFunctionalNodes);
		availableNodes.addAll(currentOtherNodes);
		return availableNodes;
	}

	/**
	 * Example: with two fully functional nodes and three starting ones, only the two are ever
	 * chosen; with none fully functional, one of the three is; with both lists empty the result is
	 * empty.
	 */
	public Optional<AvailableNode> getRandomNode() {
		final List<AvailableNode> currentFullyFunctionalNodes = fullyFunctionalNodes.get();
		final List<AvailableNode> currentOtherNodes = otherNodes.get();
		Optional<AvailableNode> node = getRandomNode(currentFullyFunctionalNodes);
		if (!node.isPresent()) {
			node = getRandomNode(currentOtherNodes);
		}
		if (LOG.isDebugEnabled()) {
			if (node.isPresent()) {
				LOG.debug("Choosing node {} at {} ({})", node.get().getNodeName(), node.get().getAddress().toUriString(), node.get().getNodeLifecycle());
			}
		}
		return node;
	}

	private Optional<AvailableNode> getRandomNode(final List<AvailableNode> nodes) {
		if (nodes.isEmpty()) {
			return Optional.empty();
		} else {
			final int randomIdx = ThreadLocalRandom.current().nextInt(nodes.size());
			return Optional.of(nodes.get(randomIdx));
		}
	}
}
