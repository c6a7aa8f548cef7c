/*
 * Exception for invalid model data, built from a message with placeholder arguments passed to
 * QetchException; the second constructor forms an Invalid message from the model type's simple
 * name.
 */
package de.jallavia.qetch.client.model.v1;

import de.jallavia.qetch.client.common.QetchException;

public class ModelValidationException extends QetchException {
	private static final long serialVersionUID = 1L;

	public ModelValidationException(final String msg, final Object... args) {
		super(msg, args);
	}

	public ModelValidationException(final Class<?> modelType, final Throwable cause) {
		this("Invalid {}", modelType.getSimpleName(), cause);
	}
}
