/*
 * Exposes named caches from Liferay's multi-VM cache pool as an OSGi CacheTool service; get and
 * put look the cache up by name on every call and read or store one key.
 */
package de.jallavia.qetcher.liferay.client.impl.abstraction;

import com.liferay.portal.kernel.cache.MultiVMPoolUtil;

import de.jallavia.qetcher.liferay.abstraction.CacheTool;

import java.io.Serializable;

import org.osgi.service.component.annotations.Component;

@Component(service = CacheTool.class)
public class CacheToolImpl implements CacheTool {
	@Override
	public Object get(String cacheName, String cacheKey) {
		return MultiVMPoolUtil.getCache(cacheName).get(cacheKey);
	}

	@Override
	public void put(String cacheName, String cacheKey, Serializable value) {
		MultiVMPoolUtil.getCache(cacheName).put(cacheKey, value);
	}

}
