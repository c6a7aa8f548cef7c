/*
 * Describes a conversion between two media types with a priority and supported parameter names.
 */
package de.jallavia.qetch.client.model.v1;

import de.jallavia.qetch.client.common.MediaType;

import java.util.Set;

public interface Conversion {
	MediaType getFrom();

	MediaType getTo();

	int getPriority();

	Set<String> getSupportedParameters();
}
