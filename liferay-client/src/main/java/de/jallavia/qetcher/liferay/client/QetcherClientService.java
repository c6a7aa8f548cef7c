/*
 * Hands out the shared Qetcher client and new builders for conversion input files, taken from a
 * file, a path or a stream, and for jobs.
 */
package de.jallavia.qetcher.liferay.client;

import de.jallavia.qetcher.client.InputConversionFile;
import de.jallavia.qetcher.client.InputJob;
import de.jallavia.qetcher.client.QetcherClient;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Path;

public interface QetcherClientService {
	QetcherClient client();

	InputConversionFile.Builder inputFile();

	InputConversionFile.Builder inputFileFor(File inputFile);

	InputConversionFile.Builder inputFileFor(Path inputFile);

	InputConversionFile.Builder inputFileFor(InputStream inputStream);

	InputJob.Builder job();
}
