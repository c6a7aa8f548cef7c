package de.jallavia.qetcher.liferay.client;

import de.jallavia.qetcher.client.model.v1.AvailableConversion;
import de.jallavia.qetcher.client.model.v1.MediaType;

import java.io.InputStream;
import java.nio.file.Path;
import java.util.List;
import java.util.function.Function;

/**
 * Higher-level conversion calls. Each takes the source stream, its source and target media types
 * and a referrer, and differs only in where the result goes: a given file, several files from a
 * factory, a temporary file, or a byte array. convertToFiles is the form to use when a conversion
 * can produce more than one output file.
 */
public interface QetcherService {

	/**
	 * Converts the given input stream with the given source media type to the
	 * given target media type and writes the result to the given target file.
	 *
	 * @return The target file.
	 */
	public Path convertToFile(
			InputStream inputStream,
			Path targetFile,
			MediaType sourceMediaType,
			MediaType targetMediaType,
			String referrer);

	/**
	 * Converts the given input stream with the given source media type to the
	 * given target media type and writes the resulting files to files created
	 * by the given file factory.
	 *
	 * @return The resulting files.
	 */
	public List<Path> convertToFiles(
			InputStream inputStream,
			Function<Integer, Path> tmpFileFactory,
			MediaType sourceMediaType,
			MediaType targetMediaType,
			String referrer);

	/**
	 * Converts the given input stream with the given source media type to the
	 * given target media type and writes the result to a temporary file.
	 *
	 * @return The resulting temporary file.
	 */
	public Path convertToTempFile(
			InputStream inputStream,
			MediaType sourceMediaType,
			MediaType targetMediaType,
			String referrer);

	/**
	 * Converts the given input stream with the given source media type to the
	 * given target media type and returns the result as a byte array.
	 *
	 * @return The resulting byte array.
	 */
	public byte[] convertToByteArray(
			InputStream inputStream,
			MediaType sourceMediaType,
			MediaType targetMediaType,
			String referrer);

	/**
	 * Returns the available conversions.
	 *
	 * @return The list of available conversions.
	 */
	public List<AvailableConversion> getAvailableConversions();
}
