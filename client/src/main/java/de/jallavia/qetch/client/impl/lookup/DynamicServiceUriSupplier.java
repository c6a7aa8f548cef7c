/*
 * Supplies service URIs by picking a random node from its NodesHolder and turning its address into
 * an https URI, falling back to the static initial URIs while the holder knows no nodes.
 */
package de.jallavia.qetch.client.impl.lookup;

import de.jallavia.qetcher.client.model.v1.AvailableNode;
import de.jallavia.qetcher.client.model.v1.NodeAddress;

import java.net.URI;
import java.util.List;

public class DynamicServiceUriSupplier extends StaticServiceUriSupplier {
	private final NodesHolder nodesHolder = new NodesHolder();

	public DynamicServiceUriSupplier(final List<URI> initialServiceUris) {
		super(initialServiceUris);
	}

	public NodesHolder getNodesHolder() {
		return nodesHolder;
	}

	@Override
	public URI get() {
		// The holder starts with empty lists, so calls before its setNodes use super.get().
		return nodesHolder
				.getRandomNode()
				.map(AvailableNode::getAddress)
				.map(this::toHttpsUriString)
				.map(URI::create)
				.orElseGet(() -> super.get());
	}

	private String toHttpsUriString(final NodeAddress nodeAddress) {
		return "https://" + nodeAddress.toUriString();
	}
}
