/*
 * Collects node id and converter id, then hands itself to AvailabilityImpl in build.
 */
package de.jallavia.qetcher.client.model.v1.builder;

import de.jallavia.qetcher.client.model.v1.Availability;
import de.jallavia.qetcher.client.model.v1.impl.AvailabilityImpl;

/**
 * Mutable builder with no checks in its setters.
 */
public class AvailabilityBuilder {

	private String nodeId;
	private String converterId;

	/**
	 * Starts a new builder from the two fields of an existing availability.
	 */
	public static AvailabilityBuilder of(Availability availability) {
		return new AvailabilityBuilder()
			.nodeId(availability.getNodeId())
			.converterId(availability.getConverterId());
	}

	public String getNodeId() {
		return nodeId;
	}
	public AvailabilityBuilder nodeId(String nodeId) {
		this.nodeId = nodeId;
		return this;
	}
	public String getConverterId() {
		return converterId;
	}
	public AvailabilityBuilder converterId(String converterId) {
		this.converterId = converterId;
		return this;
	}

	/**
	 * The builder itself is passed, so AvailabilityImpl reads the values set so far.
	 */
	public Availability build() {
		return new AvailabilityImpl(this);
	}
}
