package de.jallavia.qetcher.client.httpclient;

import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Body providers for files and streams.
 */
public final class BodyProviders {
	private BodyProviders() {
	}

	/**
	 * Opens the file anew for every request.
	 */
	public static BodyProvider fromPath(final Path path) {
		return () -> Files.newInputStream(path);
	}

	/**
	 * Hands out the given stream, so the body can be sent only once.
	 */
	public static BodyProvider fromInputStream(final java.io.InputStream inputStream) {
		return () -> inputStream;
	}
}
