/*
 * Read-only wrapper exposing a list of available conversions as one value.
 */
package de.jallavia.qetcher.client.model.v1;

import java.util.List;

public interface AvailableConversions {
	List<AvailableConversion> getAvailableConversions();
}
