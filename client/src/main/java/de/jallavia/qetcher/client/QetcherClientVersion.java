/*
 * Reads the client version once, during class initialization, from a properties file found beside
 * this class, and returns that stored value on every call.
 */
package de.jallavia.qetcher.client;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.Properties;

/**
 * The client's version, as the build wrote it into qetcher-client-version.properties.
 */
public final class QetcherClientVersion {
	private static final String VERSION = loadVersion();

	private QetcherClientVersion() {
	}

	public static String getVersion() {
		return VERSION;
	}

	private static String loadVersion() {
		try (InputStream in = QetcherClientVersion.class.getResourceAsStream("qetcher-client-version.properties")) {
			final Properties properties = new Properties();
			properties.load(in);
			return properties.getProperty("version");
		} catch (final IOException e) {
			// A read failure escapes the static initializer, so the class cannot be loaded and
			// getVersion never returns.
			throw new UncheckedIOException(e);
		}
	}
}
