/*
 * Collects a list of availabilities and a conversion, then hands itself to AvailableConversionImpl
 * in build.
 */
package de.jallavia.qetcher.client.model.v1.builder;

import de.jallavia.qetcher.client.model.v1.Availability;
import de.jallavia.qetcher.client.model.v1.AvailableConversion;
import de.jallavia.qetcher.client.model.v1.Conversion;
import de.jallavia.qetcher.client.model.v1.impl.AvailableConversionImpl;

import java.util.List;

/**
 * Mutable builder with no checks in its setters.
 */
public class AvailableConversionBuilder {

	private List<Availability> availabilities;
	private Conversion conversion;

	/**
	 * Copies both fields of an existing value; the list is taken by reference, not copied.
	 */
	public static AvailableConversionBuilder of(AvailableConversion availableConversion) {
		return new AvailableConversionBuilder()
			.availabilities(availableConversion.getAvailabilities())
			.conversion(availableConversion.getConversion());
	}

	public List<Availability> getAvailabilities() {
		return availabilities;
	}
	/**
	 * Stores the given list as is, so later changes to it by the caller show up here.
	 */
	public AvailableConversionBuilder availabilities(List<Availability> availabilities) {
		this.availabilities = availabilities;
		return this;
	}
	public Conversion getConversion() {
		return conversion;
	}
	public AvailableConversionBuilder conversion(Conversion conversion) {
		this.conversion = conversion;
		return this;
	}

	public AvailableConversion build() {
		return new AvailableConversionImpl(this);
	}
}
