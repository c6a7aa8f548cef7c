package de.jallavia.qetcher.client;

/**
 * Any failure of the client or the service.
 */
public class QetcherClientException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public QetcherClientException(final String message) {
		super(message);
	}

	public QetcherClientException(final String message, final Throwable cause) {
		super(message, cause);
	}
}
