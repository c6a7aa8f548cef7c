/*
 * Read-only wrapper exposing a list of available nodes as one value.
 */
package de.jallavia.qetcher.client.model.v1;

import java.util.List;

public interface AvailableNodes {
	List<AvailableNode> getAvailableNodes();
}
