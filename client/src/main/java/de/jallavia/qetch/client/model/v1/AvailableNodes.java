/*
 * Wraps a list of available nodes as a single model object.
 */
package de.jallavia.qetch.client.model.v1;

import java.util.List;

public interface AvailableNodes {
	List<AvailableNode> getAvailableNodes();
}
