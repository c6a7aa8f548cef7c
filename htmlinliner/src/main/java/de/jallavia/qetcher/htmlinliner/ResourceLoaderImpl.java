/*
 * Fetches http and https resources through URLConnection, adding supplied cookies only when the
 * target shares scheme, host and port with the referrer. getContents decodes the body with the
 * charset from the Content-Type header, or UTF-8. getExternalInlineImgSrc requires an image
 * content type and passes the body to getInlineImgSrc, which builds a base64 data URI. Both fetch
 * methods turn any failure, such as a bad scheme or a non-200 status, into a logged empty
 * Optional. close holds nothing to release.
 */
package de.jallavia.qetcher.htmlinliner;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URLConnection;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Collection;
import java.util.Locale;
import java.util.Optional;
import java.util.function.Supplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.IOUtils;
import org.apache.commons.io.output.WriterOutputStream;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Resource loader implementation.
 */
public class ResourceLoaderImpl implements ResourceLoader {
	private static final Logger LOG = LoggerFactory.getLogger(ResourceLoaderImpl.class);
	/**
	 * Takes the value after "charset=" up to the next semicolon; "text/css; charset=ISO-8859-1"
	 * gives "ISO-8859-1".
	 */
	private static final Pattern CHARSET_PATTERN = Pattern.compile(";\\s*charset=([^;]+)", Pattern.CASE_INSENSITIVE);
	/**
	 * May be null; setCookies checks for that and calls the supplier anew on each request.
	 */
	private final Supplier<Collection<Cookie>> cookieSupplier;

	public ResourceLoaderImpl(final Supplier<Collection<Cookie>> cookieSupplier) {
		this.cookieSupplier = cookieSupplier;
	}

	/**
	 * Inline CSS, JS and other resources
	 */
	@Override
	public Optional<String> getContents(final URI url, final URI referrer) {
		LOG.info("Fetching {} for inline contents", url);

		try {
			final URLConnection connection = get(url, referrer);
			final Charset charset = getCharset(connection);
			final StringWriter sw = new StringWriter();
			// The output stream decodes the copied bytes into the StringWriter; it is never
			// closed, so the flush after copying is what pushes the last decoded characters into
			// sw.
			final WriterOutputStream wout = new WriterOutputStream(sw, charset);
			try (InputStream in = connection.getInputStream()) {
				IOUtils.copy(in, wout);
			}
			wout.flush();
			return Optional.of(sw.toString());
		} catch(final Exception e) {
			LOG.info("Error getting contents for inlining: {}", url);
			LOG.debug("Error getting contents for inlining had exception:", e);
			return Optional.empty();
		}
	}

	@Override
	public Optional<String> getExternalInlineImgSrc(final URI url, final URI referrer) {
		LOG.info("Fetching {} for inline image", url);
		try {
			final URLConnection connection = get(url, referrer);
			final String contentType = getImageContentType(connection);
			try (InputStream in = connection.getInputStream()) {
				return Optional.of(getInlineImgSrc(contentType, in));
			}
		} catch(final Exception e) {
			LOG.info("Error getting contents for inlining: {}", url);
			LOG.debug("Error getting contents for inlining had exception:", e);
			return Optional.empty();
		}
	}

	@Override
	public String getInlineImgSrc(final String contentType, final InputStream in) throws IOException {
		// The whole body is held in memory, and base64 grows it by a third: 3 bytes become 4
		// characters.
		final byte[] data = IOUtils.toByteArray(in);
		final String base64Data = Base64.getEncoder().encodeToString(data);
		// Presized to the exact result length, e.g. "image/png" with 4 base64 characters needs 5 +
		// 9 + 8 + 4 = 26.
		final StringBuilder sb = new StringBuilder(base64Data.length() + "data:".length() + contentType.length() + ";base64,".length());
		sb.append("data:");
		sb.append(contentType);
		sb.append(";base64,");
		sb.append(base64Data);
		return sb.toString();
	}

	private URLConnection get(final URI uri, final URI referrer) throws IOException {
		final String scheme = uri.getScheme();
		// The scheme is compared case-insensitively; file, data and other schemes throw, which
		// both fetch methods catch and turn into an empty result.
		if (scheme == null || !("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme))) {
			throw new HtmlElementInlinerException("Unsupported scheme for content: " + uri);
		}
		final URLConnection connection = uri.toURL().openConnection();
		if (isSameHost(uri, referrer)) {
			LOG.debug("Using cookies for url {}", uri);
			setCookies(connection, cookieSupplier);
		}
		// Connects before reading the status, and any code other than 200 is rejected, including
		// 204 and unfollowed 3xx responses.
		connection.connect();
		if (connection instanceof HttpURLConnection) {
			final int statusCode = ((HttpURLConnection)connection).getResponseCode();
			if (statusCode != HttpURLConnection.HTTP_OK) {
				throw new HtmlElementInlinerException("Non 200 status code (" + statusCode + ") for content: " + uri);
			}
		}
		return connection;
	}

	private boolean isSameHost(final URI uri1, final URI uri2) {
		return uri1.getScheme() != null && uri1.getScheme().equals(uri2.getScheme()) &&
				uri1.getHost() != null && uri1.getHost().equals(uri2.getHost()) &&
				uri1.getPort() == uri2.getPort();
	}

	private void setCookies(final URLConnection connection, final Supplier<Collection<Cookie>> cookieSupplier) {
		if (cookieSupplier == null) {
			LOG.debug("No cookie supplier available");
			return;
		}

		final Collection<Cookie> cookies = cookieSupplier.get();
		if (cookies == null || cookies.isEmpty()) {
			LOG.debug("No cookies");
			return;
		}

		for (final Cookie cookie : cookies) {
			// addRequestProperty adds a separate Cookie header for each cookie instead of joining
			// them into one.
			connection.addRequestProperty("Cookie", cookie.getName() + "=" + cookie.getValue());
		}
	}

	/**
	 * Falls back to UTF-8 when the header is missing or empty, lacks a charset parameter, or names
	 * a charset Java does not know.
	 */
	private Charset getCharset(final URLConnection connection) {
		final String contentType = connection.getContentType();
		if (contentType != null && !contentType.isEmpty()) {
			final Matcher matcher = CHARSET_PATTERN.matcher(contentType);
			if (matcher.find()) {
				final String responseCharset = matcher.group(1).trim();
				try {
					final Charset charset = Charset.forName(responseCharset);
					LOG.debug("Using response charset: {}", charset);
					return charset;
				} catch (final Exception e) {
					// ignore exception and default to UTF-8
				}
			}
		}

		return StandardCharsets.UTF_8;
	}

	private String getImageContentType(final URLConnection connection) {
		final String contentType = connection.getContentType();
		if (contentType == null) {
			throw new HtmlElementInlinerException("No content type available for inline image");
		}
		// Lowercasing with Locale.US lets "Image/PNG" pass; the full header, parameters included,
		// goes into the data URI unchanged.
		if (!contentType.toLowerCase(Locale.US).startsWith("image/")) {
			throw new HtmlElementInlinerException("Unsupported content type for inline image: '" + contentType + "'");
		}
		return contentType;
	}

	@Override
	public void close() {
	}
}
