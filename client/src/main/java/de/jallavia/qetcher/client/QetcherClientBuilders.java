package de.jallavia.qetcher.client;

import de.jallavia.qetch.client.impl.QetchClientBuilderImpl;
import de.jallavia.qetcher.client.httpclient.BodyProviders;

import java.io.File;
import java.nio.file.Path;

/**
 * Entry point for new client, input file and job builders.
 */
public final class QetcherClientBuilders {
	private QetcherClientBuilders() {
	}

	public static QetcherClient.Builder client() {
		return new QetchClientBuilderImpl();
	}

	public static InputConversionFile.Builder inputFile() {
		return new InputConversionFile.Builder();
	}

	/**
	 * The body is read from the file; the media type still has to be set.
	 */
	public static InputConversionFile.Builder inputFileFor(final File file) {
		return inputFileFor(file.toPath());
	}

	public static InputConversionFile.Builder inputFileFor(final Path file) {
		return inputFile().bodyProvider(BodyProviders.fromPath(file));
	}

	public static InputJob.Builder job() {
		return new InputJob.Builder();
	}
}
