/*
 * Collects the list of conversion files that ConversionFilesImpl is built from; of starts from an
 * existing ConversionFiles by taking the list its getter returns, with no copy made here, so that
 * list can be swapped before building again.
 */
package de.jallavia.qetcher.client.model.v1.builder;

import de.jallavia.qetcher.client.model.v1.ConversionFile;
import de.jallavia.qetcher.client.model.v1.ConversionFiles;
import de.jallavia.qetcher.client.model.v1.impl.ConversionFilesImpl;

import java.util.List;

/**
 * Mutable builder with no checks in its setters.
 */
public class ConversionFilesBuilder {

	/**
	 * Stored exactly as passed, null included; nothing in this builder copies or checks it.
	 */
	private List<ConversionFile> conversionFiles;

	public static ConversionFilesBuilder of(ConversionFiles conversionFiles) {
		return new ConversionFilesBuilder()
			.conversionFiles(conversionFiles.getConversionFiles());
	}

	public List<ConversionFile> getConversionFiles() {
		return conversionFiles;
	}
	public ConversionFilesBuilder conversionFiles(List<ConversionFile> conversionFiles) {
		this.conversionFiles = conversionFiles;
		return this;
	}

	public ConversionFiles build() {
		return new ConversionFilesImpl(this);
	}
}
