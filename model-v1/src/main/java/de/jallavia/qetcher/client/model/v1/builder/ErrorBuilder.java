/*
 * Holds the three text values of an error (status, message, error id) that ErrorImpl reads back
 * through the getters when built; of fills a builder from an existing Error so single values can
 * be replaced and a new Error built.
 */
package de.jallavia.qetcher.client.model.v1.builder;

import de.jallavia.qetcher.client.model.v1.Error;
import de.jallavia.qetcher.client.model.v1.impl.ErrorImpl;

/**
 * Mutable builder with no checks in its setters.
 */
public class ErrorBuilder {

	private String status;
	private String message;
	private String errorId;

	public static ErrorBuilder of(Error error) {
		return new ErrorBuilder()
			.status(error.getStatus())
			.message(error.getMessage())
			.errorId(error.getErrorId());
	}

	public String getStatus() {
		return status;
	}
	public ErrorBuilder status(String status) {
		this.status = status;
		return this;
	}
	public String getMessage() {
		return message;
	}
	public ErrorBuilder message(String message) {
		this.message = message;
		return this;
	}
	public String getErrorId() {
		return errorId;
	}
	public ErrorBuilder errorId(String errorId) {
		this.errorId = errorId;
		return this;
	}

	/**
	 * The builder stays usable after this call; ErrorImpl copies the three strings, so later
	 * setter calls do not change an Error already built.
	 */
	public Error build() {
		return new ErrorImpl(this);
	}
}
