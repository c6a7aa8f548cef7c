/*
 * Immutable description of one conversion: source and target media type, a priority and the names
 * of the parameters it accepts, all read from ConversionBuilder when constructed.
 */
package de.jallavia.qetcher.client.model.v1.impl;

import de.jallavia.qetcher.client.model.v1.Conversion;
import de.jallavia.qetcher.client.model.v1.MediaType;
import de.jallavia.qetcher.client.model.v1.builder.ConversionBuilder;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * The parameter set is copied at construction; null gives an empty set.
 */
public class ConversionImpl implements Conversion {
	private final MediaType from;
	private final MediaType to;
	private final int priority;
	private final Set<String> supportedParameters;

	public ConversionImpl(final ConversionBuilder builder) {
		this.from = builder.getFrom();
		this.to = builder.getTo();
		this.priority = builder.getPriority();
		// LinkedHashSet keeps the iteration order of the builder's set, and both the unmodifiable
		// wrapper and emptySet make the returned set read-only, so adding to it throws
		// UnsupportedOperationException; from and to are not checked for null.
		this.supportedParameters = builder.getSupportedParameters() == null
				? Collections.emptySet()
				: Collections.unmodifiableSet(new LinkedHashSet<>(builder.getSupportedParameters()));
	}

	@Override
	public MediaType getFrom() {
		return from;
	}

	@Override
	public MediaType getTo() {
		return to;
	}

	@Override
	public int getPriority() {
		return priority;
	}

	@Override
	public Set<String> getSupportedParameters() {
		return supportedParameters;
	}
}
