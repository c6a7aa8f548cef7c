/*
 * Read-only view pairing a node identifier with a converter identifier.
 */
package de.jallavia.qetcher.client.model.v1;

public interface Availability {
	String getNodeId();
	String getConverterId();
}
