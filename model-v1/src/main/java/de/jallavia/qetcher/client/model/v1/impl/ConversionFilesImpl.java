/*
 * Holds the conversion files read from a ConversionFilesBuilder. The builder's list is passed once
 * through Lists.newImmutableList at construction.
 */
package de.jallavia.qetcher.client.model.v1.impl;

import de.jallavia.micro.lists.Lists;
import de.jallavia.qetcher.client.model.v1.ConversionFile;
import de.jallavia.qetcher.client.model.v1.ConversionFiles;
import de.jallavia.qetcher.client.model.v1.builder.ConversionFilesBuilder;

import java.util.List;

public class ConversionFilesImpl implements ConversionFiles {
	private final List<ConversionFile> conversionFiles;

	public ConversionFilesImpl(final ConversionFilesBuilder builder) {
		this.conversionFiles = Lists.newImmutableList(builder.getConversionFiles());
	}

	@Override
	public List<ConversionFile> getConversionFiles() {
		// Returns that stored list on every call; the builder is not read again after
		// construction.
		return conversionFiles;
	}
}
