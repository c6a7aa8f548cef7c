/*
 * Read-only view of an error's status, message and identifier strings; its name shadows
 * java.lang.Error wherever this type is in scope.
 */
package de.jallavia.qetcher.client.model.v1;

public interface Error {
	String getStatus();
	String getMessage();
	String getErrorId();
}
