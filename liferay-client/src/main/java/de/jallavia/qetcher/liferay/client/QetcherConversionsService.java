package de.jallavia.qetcher.liferay.client;

import de.jallavia.qetcher.client.model.v1.AvailableConversion;

import java.util.List;
import java.util.Set;

/**
 * Lookups over the conversions the Qetcher service offers, by source extension, by listing them
 * all, or by registry.
 */
public interface QetcherConversionsService {
	/**
	 * Returns the possible target file extensions for the given source
	 * extension.
	 *
	 * @return The possible target file extensions.
	 */
	public String[] getTargetExtensionsForExtension(String sourceExtension);

	/**
	 * Returns the available conversions.
	 *
	 * @return The list of available conversions.
	 */
	public List<AvailableConversion> getAvailableConversions();

	/**
	 * Returns the distinct source media types for the given registry.
	 *
	 * @return The set of source media types.
	 */
	public Set<String> getSourceMediaTypesForRegistry(String registry);
}
