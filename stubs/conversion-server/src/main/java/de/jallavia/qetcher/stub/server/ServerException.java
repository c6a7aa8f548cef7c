// Replaces part of the Qetcher conversion service, which cannot be had here.
package de.jallavia.qetcher.stub.server;

/**
 * A failure of a request or of a conversion, with the HTTP status it is answered with (a job keeps
 * it as the status of its Error).
 */
class ServerException extends Exception {
	private static final long serialVersionUID = 1L;

	private final int status;

	ServerException(final int status, final String message) {
		super(message);
		this.status = status;
	}

	int getStatus() {
		return status;
	}
}
