/*
 * Unchecked exception the resource loader throws for rejected fetches: unsupported scheme, non-200
 * status, or missing or non-image content type.
 */
package de.jallavia.qetcher.htmlinliner;

/**
 * Known exception.
 */
public class HtmlElementInlinerException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public HtmlElementInlinerException(String message,
			Throwable cause) {
		super(message, cause);
	}

	public HtmlElementInlinerException(String message) {
		super(message);
	}
}
