package de.jallavia.qetch.client;

import de.jallavia.qetcher.client.QetcherClientException;

/**
 * A failure the service reported: a response with a status other than 2xx.
 */
public class QetchRemoteException extends QetcherClientException {
	private static final long serialVersionUID = 1L;

	private final int statusCode;

	public QetchRemoteException(final int statusCode, final String message) {
		super(message);
		this.statusCode = statusCode;
	}

	/**
	 * The HTTP status of the response, e.g. 404.
	 */
	public int getStatusCode() {
		return statusCode;
	}
}
