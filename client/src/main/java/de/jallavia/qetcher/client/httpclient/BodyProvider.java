package de.jallavia.qetcher.client.httpclient;

import java.io.IOException;
import java.io.InputStream;

/**
 * Supplies a request body. The client closes the stream it opens.
 */
public interface BodyProvider {
	InputStream open() throws IOException;
}
