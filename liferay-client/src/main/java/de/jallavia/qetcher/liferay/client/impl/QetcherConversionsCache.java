/*
 * Stores four kinds of values under one cache name, each under a key made of a prefix and the
 * argument: the single list of available conversions, the target extensions per source extension,
 * the extensions per media type and the source MIME types per registry. Every typed getter and
 * putter goes through the private get and put, which unwrap and wrap the value. Each getter casts
 * to the type its matching putter stores, so a key's value must be read with the getter that pairs
 * with the putter that wrote it.
 */
package de.jallavia.qetcher.liferay.client.impl;

import de.jallavia.qetcher.client.model.v1.AvailableConversion;
import de.jallavia.qetcher.client.model.v1.MediaType;
import de.jallavia.qetcher.liferay.abstraction.CacheTool;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Reference;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Keeps the values QetcherConversionsServiceImpl loads in the portal cache. A get returns null
 * when the value is not cached, and the cache may drop a value at any time.
 */
@Component(service = QetcherConversionsCache.class)
public class QetcherConversionsCache {
	private static final Logger LOG = LoggerFactory.getLogger(QetcherConversionsCache.class);

	/**
	 * All kinds share this one cache, and the prefixes keep their keys apart, e.g. extension "pdf"
	 * gives the key "conversionsExtensions_pdf".
	 */
	private static final String CACHE_NAME = "de.jallavia.qetcher.liferay.ConversionsCache";
	private static final String CONVERSIONS_KEY = "conversions";
	private static final String CONVERSIONS_EXTENSIONS_PREFIX = "conversionsExtensions_";
	private static final String EXTENSIONS_FOR_MEDIA_TYPE_PREFIX = "extensionsForMediaType_";
	private static final String SOURCE_MEDIA_TYPES_REGISTRY_PREFIX = "sourceMediaTypesRegistry_";

	/**
	 * Bound by OSGi through setCacheTool; every get and put dereferences it.
	 */
	private CacheTool cacheTool;

	@Reference
	public void setCacheTool(final CacheTool cacheTool) {
		this.cacheTool = cacheTool;
	}

	public String[] getTargetExtensionsFromCache(final String extension) {
		return (String[]) get(CONVERSIONS_EXTENSIONS_PREFIX + extension);
	}

	public void putTargetExtensionsToCache(final String extension, final String[] targetExtensions) {
		put(CONVERSIONS_EXTENSIONS_PREFIX + extension, targetExtensions);
	}

	@SuppressWarnings("unchecked")
	public Set<String> getExtensionsForMediaTypeFromCache(final MediaType mediaType) {
		// The key uses the media type's full type, so two MediaType objects with the same full
		// type share one entry.
		return (Set<String>) get(EXTENSIONS_FOR_MEDIA_TYPE_PREFIX + mediaType.getFullType());
	}

	public void putExtensionsForMediaTypeToCache(final MediaType mediaType, final Set<String> extensions) {
		put(EXTENSIONS_FOR_MEDIA_TYPE_PREFIX + mediaType.getFullType(), extensions);
	}

	@SuppressWarnings("unchecked")
	public List<AvailableConversion> getAvailableConversionsFromCache() {
		return (List<AvailableConversion>) get(CONVERSIONS_KEY);
	}

	public void putAvailableConversionsToCache(final List<AvailableConversion> conversions) {
		put(CONVERSIONS_KEY, conversions);
	}

	@SuppressWarnings("unchecked")
	public HashSet<String> getSupportedSourceMimeTypesFromCache(final String registry) {
		// The cast matches the putter, which only accepts a HashSet.
		return (HashSet<String>) get(SOURCE_MEDIA_TYPES_REGISTRY_PREFIX + registry);
	}

	public void putSupportedSourceMimeTypesToCache(final String registry, final HashSet<String> mimeTypes) {
		put(SOURCE_MEDIA_TYPES_REGISTRY_PREFIX + registry, mimeTypes);
	}

	/**
	 * Values are stored wrapped in a one-element array, as QetcherMimeTypesImpl does, so that
	 * values whose class is not Serializable can be cached too.
	 */
	private Object get(final String cacheKey) {
		// Null means the key was never put or the cache dropped it. A null put is stored as an
		// array holding null, so reading it also returns null and callers can't tell it from a
		// miss.
		final Object[] cachedValues = (Object[]) cacheTool.get(CACHE_NAME, cacheKey);
		if (cachedValues == null) {
			LOG.debug("Cache miss for {}", cacheKey);
			return null;
		}
		LOG.debug("Cache hit for {}", cacheKey);
		return cachedValues[0];
	}

	private void put(final String cacheKey, final Object value) {
		// A new array on each put, so the cache holds no array another call also holds.
		final Object[] cachedValues = { value };
		cacheTool.put(CACHE_NAME, cacheKey, cachedValues);
	}
}
