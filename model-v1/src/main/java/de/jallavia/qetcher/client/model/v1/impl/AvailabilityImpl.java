/*
 * Immutable pair of a node id and a converter id, read once from AvailabilityBuilder, so changing
 * the builder afterwards does not change an object already built; neither id is checked for null.
 */
package de.jallavia.qetcher.client.model.v1.impl;

import de.jallavia.qetcher.client.model.v1.Availability;
import de.jallavia.qetcher.client.model.v1.builder.AvailabilityBuilder;

/**
 * Built from AvailabilityBuilder; both ids are taken as they are.
 */
public class AvailabilityImpl implements Availability {
	private final String nodeId;
	private final String converterId;

	public AvailabilityImpl(final AvailabilityBuilder builder) {
		this.nodeId = builder.getNodeId();
		this.converterId = builder.getConverterId();
	}

	@Override
	public String getNodeId() {
		return nodeId;
	}

	@Override
	public String getConverterId() {
		return converterId;
	}
}
