/*
 * Wraps a list of conversion files as a single model object.
 */
package de.jallavia.qetch.client.model.v1;

import java.util.List;

public interface ConversionFiles {
	List<ConversionFile> getConversionFiles();
}
