package de.jallavia.qetcher.liferay.client.impl;

import de.jallavia.qetcher.client.model.v1.AvailableConversion;
import de.jallavia.qetcher.client.model.v1.FileExtensionInfos;
import de.jallavia.qetcher.client.model.v1.MediaType;
import de.jallavia.qetcher.client.model.v1.MediaTypeInfo;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.Map;
import java.util.Optional;

/**
 * A service providing the Liferay-specific Qetcher service functions
 *
 */
public interface QetcherLiferayService {
	/**
	 * Fetch the available conversions from the Qetcher service
	 *
	 * @return a list of AvailableConversions
	 */
	List<AvailableConversion> getAvailableConversions();

	/**
	 * Convert an input stream of the given file to one in the requested file type
	 *
	 * @param fileName
	 *      the file name of the input file
	 * @param is
	 *      the input file stream (as InputStream)
	 * @param fromType
	 *      the input file type
	 * @param toType
	 *      the output file type
	 * @return the converted file as File
	 */
	File convert(String fileName, InputStream is, String fromType, String toType) throws IOException;

	/**
	 * Convert an input stream of the given file to one in the requested file type
	 *
	 * @param is
	 *      the input file stream (as InputStream)
	 * @param fileStreamProvider
	 *      an OutputStreamProvider for the converted file
	 * @param fromType
	 *      the input file type
	 * @param toType
	 *      the output file type
	 * @param options
	 *      a map of options for the conversion
	 * @param correlationId
	 *      an identifier to link the request with the log output
	 */
	void convert(InputStream is, OutputStreamProvider fileStreamProvider, String fromType, String toType, Map<String, String> options, String correlationId) throws IOException;


	/**
	 * Convert an input stream of the given file to one in the requested file type
	 *
	 * @param is
	 *      the input file stream (as InputStream)
	 * @param outputStream
	 *      the output stream for the converted file
	 * @param fromType
	 *      the input file type
	 * @param toType
	 *      the output file type
	 * @param options
	 *      a map of options for the conversion
	 * @param correlationId
	 *      an identifier to link the request with the log output
	 */
	void convert(InputStream is, OutputStream outputStream, String fromType, String toType, Map<String, String> options, String correlationId) throws IOException;

	/**
	 * Convert an input stream of the given file to one in the requested file type
	 *
	 * @param is
	 *      the input file stream (as InputStream)
	 * @param outputStream
	 *      the output stream for the converted file
	 * @param fromType
	 *      the input file type
	 * @param toType
	 *      the output file type
	 * @param correlationId
	 *      an identifier to link the request with the log output
	 *
	 */
	void convert(InputStream is, OutputStream outputStream, MediaType fromType, MediaType toType, String correlationId) throws IOException;

	/**
	 * Get file path from id and version
	 *
	 * @param id
	 *      file identifier
	 * @param version
	 *      file version
	 * @return
	 *      the path of the file as string
	 */
	public String getFilePath(final String id, final String version);

	/**
	 * Returns a mapping of mime types to file extensions
	 *
	 * @return
	 *      the mime types with their file extensions
	 * @see FileExtensionInfos
	 */
	FileExtensionInfos getFileExtensions();

	/**
	 * Get the MediaTypeInfo for a given file name.
	 *
	 * @param fileName The name of the file
	 * @return The media type info or nothing.
	 */
	public Optional<MediaTypeInfo> getMediaTypeForFilename(String fileName);

	/**
	 * Returns a list of known media types.
	 *
	 * @return A list of known media types
	 */
	List<MediaTypeInfo> getMediaTypes();
}
