// Stands in for Liferay 7.1's cluster-wide portal cache (the MultiVMPool behind MultiVMPoolUtil and
// its PortalCaches), which cannot be had here: one map per cache name in this JVM.
package de.jallavia.qetcher.stub.liferay;

import com.liferay.portal.kernel.cache.MultiVMPool;
import com.liferay.portal.kernel.cache.PortalCache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

final class PortalCacheStandIn {
	private PortalCacheStandIn() {
	}

	static MultiVMPool multiVMPool() {
		final Map<String, PortalCache<?, ?>> caches = new ConcurrentHashMap<>();
		return Proxies.of(MultiVMPool.class, "multi VM pool")
				.on("getPortalCache", args -> caches.computeIfAbsent((String) args[0], PortalCacheStandIn::portalCache))
				.build();
	}

	private static PortalCache<?, ?> portalCache(final String name) {
		final Map<Object, Object> values = new ConcurrentHashMap<>();
		return Proxies.of(PortalCache.class, "portal cache " + name)
				.on("getPortalCacheName", args -> name)
				.on("get", args -> values.get(args[0]))
				.on("put", args -> values.put(args[0], args[1]))
				.build();
	}
}
