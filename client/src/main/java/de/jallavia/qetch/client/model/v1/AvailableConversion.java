/*
 * Pairs a conversion with the availabilities that offer it.
 */
package de.jallavia.qetch.client.model.v1;

import java.util.List;

public interface AvailableConversion {
	List<Availability> getAvailabilities();

	Conversion getConversion();
}
