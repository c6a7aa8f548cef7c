/*
 * Immutable error value with status, message and error id read from ErrorBuilder; no field is
 * checked, so any of the three may be null.
 */
package de.jallavia.qetcher.client.model.v1.impl;

import de.jallavia.qetcher.client.model.v1.Error;
import de.jallavia.qetcher.client.model.v1.builder.ErrorBuilder;

/**
 * Built from ErrorBuilder; all values are taken as they are.
 */
public class ErrorImpl implements Error {
	private final String status;
	private final String message;
	private final String errorId;

	public ErrorImpl(final ErrorBuilder builder) {
		this.status = builder.getStatus();
		this.message = builder.getMessage();
		this.errorId = builder.getErrorId();
	}

	@Override
	public String getStatus() {
		return status;
	}

	@Override
	public String getMessage() {
		return message;
	}

	@Override
	public String getErrorId() {
		return errorId;
	}

	@Override
	public String toString() {
		// Each value is quoted and a null prints as the word null, e.g. ErrorImpl{status='422',
		// message='broken', errorId='null'}.
		return "ErrorImpl{status='" + status + "', message='" + message + "', errorId='" + errorId + "'}";
	}
}
