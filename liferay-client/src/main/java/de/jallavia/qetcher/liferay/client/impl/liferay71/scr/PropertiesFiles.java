package de.jallavia.qetcher.liferay.client.impl.liferay71.scr;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.Properties;
import java.util.function.Supplier;

/**
 * Maps of strings in the properties file format that java.util.Properties reads, and so OSGi
 * .cfg files. Unlike Properties, the order of the entries is kept both ways.
 */
public final class PropertiesFiles {
	private PropertiesFiles() {
	}

	/**
	 * Writes the entries in the map's order, one "key=value" line each, without comment lines.
	 */
	public static void store(final Map<String, String> map, final Path path) throws IOException {
		try (BufferedWriter writer = Files.newBufferedWriter(path, StandardCharsets.ISO_8859_1)) {
			for (final Map.Entry<String, String> entry : map.entrySet()) {
				writer.write(escape(entry.getKey(), true));
				writer.write('=');
				writer.write(escape(entry.getValue(), false));
				writer.newLine();
			}
		}
	}

	public static <M extends Map<String, String>> M loadMap(final Path path, final Supplier<M> mapSupplier) throws IOException {
		try (InputStream in = Files.newInputStream(path)) {
			return loadMap(in, mapSupplier);
		}
	}

	/**
	 * Puts the entries into a map from the supplier in the order they are read; of a key given
	 * twice the last value counts. The stream is not closed.
	 */
	public static <M extends Map<String, String>> M loadMap(final InputStream in, final Supplier<M> mapSupplier) throws IOException {
		final M map = mapSupplier.get();
		// Properties.load hands each entry to put as it reads it.
		final Properties properties = new Properties() {
			private static final long serialVersionUID = 1L;

			@Override
			public synchronized Object put(final Object key, final Object value) {
				return map.put((String) key, (String) value);
			}
		};
		properties.load(in);
		return map;
	}

	/**
	 * Escapes as Properties.store does: backslashes, separators, comment characters, line breaks,
	 * leading spaces of a value and spaces of a key, and every character outside printable ASCII.
	 */
	private static String escape(final String s, final boolean key) {
		final StringBuilder sb = new StringBuilder(s.length() * 2);
		for (int i = 0; i < s.length(); i++) {
			final char c = s.charAt(i);
			if (c == ' ') {
				if (key || i == 0) {
					sb.append('\\');
				}
				sb.append(c);
			} else if (c == '\\' || c == '=' || c == ':' || c == '#' || c == '!') {
				sb.append('\\').append(c);
			} else if (c == '\t') {
				sb.append("\\t");
			} else if (c == '\n') {
				sb.append("\\n");
			} else if (c == '\r') {
				sb.append("\\r");
			} else if (c == '\f') {
				sb.append("\\f");
			} else if (c < 0x20 || c > 0x7e) {
				sb.append(String.format("\\u%04X", (int) c));
			} else {
				sb.append(c);
			}
		}
		return sb.toString();
	}
}
