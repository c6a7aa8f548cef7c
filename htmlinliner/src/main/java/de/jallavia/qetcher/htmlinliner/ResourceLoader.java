/*
 * Contract for fetching text resources and turning image bytes into base64 data-URI sources; it is
 * closeable so an implementation can release what it holds.
 */
package de.jallavia.qetcher.htmlinliner;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.util.Optional;

public interface ResourceLoader extends Closeable {
	/** Inline CSS, JS and other resources */
	Optional<String> getContents(URI url, URI referrer);

	String getInlineImgSrc(String contentType, InputStream in) throws IOException;

	Optional<String> getExternalInlineImgSrc(URI url, URI referrer);
}
