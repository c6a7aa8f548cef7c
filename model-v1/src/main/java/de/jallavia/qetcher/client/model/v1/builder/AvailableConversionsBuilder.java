/*
 * Holds one list of available conversions and hands itself to AvailableConversionsImpl in build.
 */
package de.jallavia.qetcher.client.model.v1.builder;

import de.jallavia.qetcher.client.model.v1.AvailableConversion;
import de.jallavia.qetcher.client.model.v1.AvailableConversions;
import de.jallavia.qetcher.client.model.v1.impl.AvailableConversionsImpl;

import java.util.List;

/**
 * Mutable builder with no checks in its setters.
 */
public class AvailableConversionsBuilder {

	private List<AvailableConversion> availableConversions;

	/**
	 * The list of the given value is taken by reference, not copied.
	 */
	public static AvailableConversionsBuilder of(AvailableConversions availableConversions) {
		return new AvailableConversionsBuilder()
			.availableConversions(availableConversions.getAvailableConversions());
	}

	public List<AvailableConversion> getAvailableConversions() {
		return availableConversions;
	}
	/**
	 * Stores the given list as is, so null stays null.
	 */
	public AvailableConversionsBuilder availableConversions(List<AvailableConversion> availableConversions) {
		this.availableConversions = availableConversions;
		return this;
	}

	public AvailableConversions build() {
		return new AvailableConversionsImpl(this);
	}
}
