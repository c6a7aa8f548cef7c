/*
 * Read-only view of a conversion between two media types, with an integer priority and a set of
 * supported parameter strings.
 */
package de.jallavia.qetcher.client.model.v1;

import java.util.Set;

public interface Conversion {
	MediaType getFrom();
	MediaType getTo();
	int getPriority();
	Set<String> getSupportedParameters();
}
