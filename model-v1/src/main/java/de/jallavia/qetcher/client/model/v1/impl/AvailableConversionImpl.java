/*
 * Pairs one Conversion with the list of availabilities offering it, both read from
 * AvailableConversionBuilder when constructed; the getters only return these two fields.
 */
package de.jallavia.qetcher.client.model.v1.impl;

import de.jallavia.micro.lists.Lists;
import de.jallavia.qetcher.client.model.v1.Availability;
import de.jallavia.qetcher.client.model.v1.AvailableConversion;
import de.jallavia.qetcher.client.model.v1.Conversion;
import de.jallavia.qetcher.client.model.v1.builder.AvailableConversionBuilder;

import java.util.List;

/**
 * The availability list is fixed at construction.
 */
public class AvailableConversionImpl implements AvailableConversion {
	private final List<Availability> availabilities;
	private final Conversion conversion;

	public AvailableConversionImpl(final AvailableConversionBuilder builder) {
		this.availabilities = Lists.newImmutableList(builder.getAvailabilities());
		// Unlike the list, the conversion is kept as the same object the builder holds and is not
		// checked for null.
		this.conversion = builder.getConversion();
	}

	@Override
	public List<Availability> getAvailabilities() {
		return availabilities;
	}

	@Override
	public Conversion getConversion() {
		return conversion;
	}
}
