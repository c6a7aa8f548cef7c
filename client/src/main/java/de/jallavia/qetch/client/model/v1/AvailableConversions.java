/*
 * Wraps a list of available conversions as a single model object.
 */
package de.jallavia.qetch.client.model.v1;

import java.util.List;

public interface AvailableConversions {
	List<AvailableConversion> getAvailableConversions();
}
