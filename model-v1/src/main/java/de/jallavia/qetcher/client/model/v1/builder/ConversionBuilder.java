/*
 * Collects source and target media type, a priority and a set of supported parameter names, then
 * hands itself to ConversionImpl in build.
 */
package de.jallavia.qetcher.client.model.v1.builder;

import de.jallavia.qetcher.client.model.v1.Conversion;
import de.jallavia.qetcher.client.model.v1.MediaType;
import de.jallavia.qetcher.client.model.v1.impl.ConversionImpl;

import java.util.Set;

/**
 * Mutable builder with no checks in its setters.
 */
public class ConversionBuilder {

	private MediaType from;
	private MediaType to;
	/**
	 * An int with no initializer, so priority is 0 until set.
	 */
	private int priority;
	private Set<String> supportedParameters;

	/**
	 * Copies all four fields of an existing conversion; the parameter set is taken by reference.
	 */
	public static ConversionBuilder of(Conversion conversion) {
		return new ConversionBuilder()
			.from(conversion.getFrom())
			.to(conversion.getTo())
			.priority(conversion.getPriority())
			.supportedParameters(conversion.getSupportedParameters());
	}

	public MediaType getFrom() {
		return from;
	}
	public ConversionBuilder from(MediaType from) {
		this.from = from;
		return this;
	}
	public MediaType getTo() {
		return to;
	}
	public ConversionBuilder to(MediaType to) {
		this.to = to;
		return this;
	}
	public int getPriority() {
		return priority;
	}
	public ConversionBuilder priority(int priority) {
		this.priority = priority;
		return this;
	}
	public Set<String> getSupportedParameters() {
		return supportedParameters;
	}
	/**
	 * Stores the given set as is, with no copy and no null check.
	 */
	public ConversionBuilder supportedParameters(Set<String> supportedParameters) {
		this.supportedParameters = supportedParameters;
		return this;
	}

	public Conversion build() {
		return new ConversionImpl(this);
	}
}
