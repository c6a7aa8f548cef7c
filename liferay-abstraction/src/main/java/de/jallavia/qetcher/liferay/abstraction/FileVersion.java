/*
 * Wraps a file version object, exposing its company id; unwrap returns the wrapped object.
 */
package de.jallavia.qetcher.liferay.abstraction;

public interface FileVersion {
	long getCompanyId();

	Object unwrap();
}
