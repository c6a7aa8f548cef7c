/*
 * Reads and stores Serializable values by string key within named caches.
 */
package de.jallavia.qetcher.liferay.abstraction;

import java.io.Serializable;

public interface CacheTool {
	Object get(String cacheName, String key);

	void put(String cacheName, String key, Serializable value);
}
