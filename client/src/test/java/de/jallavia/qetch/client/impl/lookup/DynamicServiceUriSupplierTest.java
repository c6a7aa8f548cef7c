/*
 * Checks the order in which the supplier picks a service URI: the configured URI while no node is
 * known, then a fully functional node over every other node, and otherwise the remaining node.
 */
package de.jallavia.qetch.client.impl.lookup;

import static org.hamcrest.MatcherAssert.assertThat;
import static org.hamcrest.Matchers.is;

import de.jallavia.qetcher.client.model.v1.AvailableNode;
import de.jallavia.qetcher.client.model.v1.Builders;
import de.jallavia.qetcher.client.model.v1.NodeLifecycle;
import de.jallavia.qetcher.client.model.v1.builder.AvailableNodeBuilder;

import java.net.URI;
import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;

public class DynamicServiceUriSupplierTest {
	private static AvailableNode node(final String address, final NodeLifecycle lifecycle) {
		return new AvailableNodeBuilder().nodeId(address).nodeName(address).nodeLifecycle(lifecycle)
				.address(Builders.nodeAddress().address(address).build()).build();
	}

	@Test
	public void prefersFullyFunctionalNodesThenOthersThenConfiguredUris() {
		final DynamicServiceUriSupplier supplier = new DynamicServiceUriSupplier(Collections.singletonList(URI.create("https://configured:1")));
		assertThat(supplier.get(), is(URI.create("https://configured:1")));

		supplier.getNodesHolder().setNodes(Arrays.asList(node("starting:2", NodeLifecycle.NODE_STARTING),
				node("full:3", NodeLifecycle.FULLY_FUNCTIONAL), node("partial:4", NodeLifecycle.PARTIALLY_FUNCTIONAL)));
		// Twenty calls with the same answer show that the fully functional node is chosen every
		// time rather than rotated with the other nodes.
		for (int i = 0; i < 20; i++) {
			assertThat(supplier.get(), is(URI.create("https://full:3")));
		}

		// The node list is replaced, not merged; the bracketed IPv6 address keeps its brackets in
		// the https URI.
		supplier.getNodesHolder().setNodes(Collections.singletonList(node("[::1]:5", NodeLifecycle.PARTIALLY_FUNCTIONAL)));
		assertThat(supplier.get(), is(URI.create("https://[::1]:5")));
	}
}
