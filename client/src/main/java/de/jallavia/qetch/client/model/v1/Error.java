/*
 * Error details as strings: status, message and error id.
 */
package de.jallavia.qetch.client.model.v1;

public interface Error {
	String getStatus();

	String getMessage();

	String getErrorId();
}
