/*
 * Static factories, one per builder type, each returning a new builder with every field unset.
 */
package de.jallavia.qetcher.client.model.v1;

import de.jallavia.qetcher.client.model.v1.builder.ConversionFileBuilder;
import de.jallavia.qetcher.client.model.v1.builder.JobBuilder;
import de.jallavia.qetcher.client.model.v1.builder.NodeAddressBuilder;

/**
 * Entry point for new, empty model builders.
 */
public final class Builders {
	/**
	 * Private, so the class is never instantiated.
	 */
	private Builders() {
	}

	public static NodeAddressBuilder nodeAddress() {
		return new NodeAddressBuilder();
	}

	public static ConversionFileBuilder conversionFile() {
		return new ConversionFileBuilder();
	}

	public static JobBuilder job() {
		return new JobBuilder();
	}
}
