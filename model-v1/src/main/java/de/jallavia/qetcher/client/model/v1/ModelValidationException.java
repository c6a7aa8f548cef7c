/*
 * Unchecked exception whose message is "Invalid " plus the model type's simple name, wrapping the
 * underlying cause.
 */
package de.jallavia.qetcher.client.model.v1;

public class ModelValidationException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public ModelValidationException(Class<?> modelType, Throwable cause) {
		super("Invalid " + modelType.getSimpleName(), cause);
	}
}
