/*
 * Holds the available conversions read from an AvailableConversionsBuilder. The constructor passes
 * the builder's list once through Lists.newImmutableList and keeps the result.
 */
package de.jallavia.qetcher.client.model.v1.impl;

import de.jallavia.micro.lists.Lists;
import de.jallavia.qetcher.client.model.v1.AvailableConversion;
import de.jallavia.qetcher.client.model.v1.AvailableConversions;
import de.jallavia.qetcher.client.model.v1.builder.AvailableConversionsBuilder;

import java.util.List;

public class AvailableConversionsImpl implements AvailableConversions {
	private final List<AvailableConversion> availableConversions;

	public AvailableConversionsImpl(final AvailableConversionsBuilder builder) {
		this.availableConversions = Lists.newImmutableList(builder.getAvailableConversions());
	}

	@Override
	public List<AvailableConversion> getAvailableConversions() {
		// Returns the same stored list on every call; the builder is not consulted again.
		return availableConversions;
	}
}
