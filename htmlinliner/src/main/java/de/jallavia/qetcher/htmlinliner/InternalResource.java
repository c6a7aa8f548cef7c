package de.jallavia.qetcher.htmlinliner;

import java.io.InputStream;

/**
 * Interface to imported internal resources.
 */
public interface InternalResource extends AutoCloseable {
	public InputStream getContents();
	public String getContentType();
}
