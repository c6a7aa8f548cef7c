/*
 * Read-only view linking one conversion to the list of availabilities that offer it.
 */
package de.jallavia.qetcher.client.model.v1;

import java.util.List;

public interface AvailableConversion {
	List<Availability> getAvailabilities();

	Conversion getConversion();
}
