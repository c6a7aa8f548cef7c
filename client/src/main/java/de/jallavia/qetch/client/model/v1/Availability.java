/*
 * Links a node to a converter by their ids, as read-only accessors.
 */
package de.jallavia.qetch.client.model.v1;

public interface Availability {
	String getNodeId();

	String getConverterId();
}
