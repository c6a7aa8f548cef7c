/*
 * Read-only wrapper exposing a list of conversion files as one value.
 */
package de.jallavia.qetcher.client.model.v1;

import java.util.List;

public interface ConversionFiles {
	List<ConversionFile> getConversionFiles();
}
