/*
 * Works out which target file extensions and source media types the conversion service offers, and
 * keeps each answer in one named cache. The list of available conversions is loaded through
 * QetcherLiferayServiceUtil and cached. The per-extension target arrays and per-registry source
 * type sets are derived from that list and cached under prefixed keys. Each public lookup reads
 * the cache, then reads it again inside a lock on the singleton before loading, so concurrent
 * misses load only once. Media types become extensions through Liferay's MimeTypesUtil, with any
 * leading dot removed.
 */
package de.jallavia.qetcher.liferay.client.impl;

import com.liferay.portal.kernel.util.MimeTypesUtil;

import de.jallavia.qetcher.client.model.v1.AvailableConversion;
import de.jallavia.qetcher.client.model.v1.Conversion;
import de.jallavia.qetcher.client.model.v1.MediaType;
import de.jallavia.qetcher.liferay.abstraction.CacheTool;
import de.jallavia.qetcher.liferay.client.impl.abstraction.LiferayAbstractionFactorySupplier;

import java.io.Serializable;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Conversions {
	private static final Conversions INSTANCE = new Conversions();

	private static final String CACHE_NAME               = "de.jallavia.qetcher.liferay.ConversionsCache";
	private static final String CONVERSIONS_KEY          = "conversions";
	private static final String CONVERSIONS_EXTENSIONS_PREFIX = "conversionsExtensions_";
	private static final String SOURCE_MEDIA_TYPES_REGISTRY_PREFIX = "sourceMediaTypesRegistry_";

	private static final String[] EMPTY_STRING_ARRAY = new String[0];

	private static final Logger LOG = LoggerFactory.getLogger(Conversions.class);

	/**
	 * Protected so that a subclass can replace the protected hooks: loadAvailableConversions,
	 * getCacheTool and getExtensionWhitelist.
	 */
	protected Conversions() {
	}

	public static Conversions getInstance() {
		return INSTANCE;
	}

	/**
	 * Takes an extension without a dot, such as "docx", and returns its targets in no fixed order.
	 * Null or empty input returns the shared empty array without touching the cache.
	 */
	public String[] getTargetExtensionsForExtension(final String extension) {
		if (extension == null || extension.isEmpty()) {
			return EMPTY_STRING_ARRAY;
		}

		String[] result = getTargetExtensionsFromCache(extension);
		if (result == null) {
			// A second cache read under the lock catches a result that another thread stored while
			// this one waited.
			synchronized (this) {
				result = getTargetExtensionsFromCache(extension);
				if (result == null) {
					result = loadTargetExtensions(extension);
					// An empty result is cached too, so an extension with no conversions is not
					// computed again.
					putTargetExtensionsToCache(extension, result);
				}
			}
		}
		return result;
	}

	private String[] loadTargetExtensions(final String extension) {
		final Map<String, Set<String>> supportedConversionsExtensions = getSupportedConversionsExtensions();
		Set<String> targetExtensions = supportedConversionsExtensions.get(extension);
		final String[] newResult;
		if (targetExtensions == null || targetExtensions.isEmpty()) {
			LOG.info("Found no conversions for source extension {}", extension);
			newResult = EMPTY_STRING_ARRAY;
		} else {
			LOG.info("Found {} conversions for source extension {}", targetExtensions.size(), extension);
			final Set<String> extensionWhitelist = getExtensionWhitelist(extension);
			// A copy is made only when something must be removed, which leaves the set held in the
			// map untouched. For example, targets {docx, pdf, png} for "docx" with whitelist {pdf}
			// become {pdf, png} after the removal and {pdf} after the retain. With no whitelist
			// and no self-target, the set is used as it is.
			if ((extensionWhitelist != null && !extensionWhitelist.isEmpty()) || targetExtensions.contains(extension)) {
				// no need to convert to the same extension ever
				targetExtensions = new HashSet<>(targetExtensions);
				targetExtensions.remove(extension);
				if (extensionWhitelist != null && !extensionWhitelist.isEmpty()) {
					targetExtensions.retainAll(extensionWhitelist);
				}
			}
			if (targetExtensions.isEmpty()) {
				newResult = EMPTY_STRING_ARRAY;
			} else {
				newResult = targetExtensions.toArray(new String[targetExtensions.size()]);
			}
		}
		return newResult;
	}

	/**
	 * The single-page whitelist applies when the extension is listed as single-page; every other
	 * extension gets the multi-page whitelist. A null or empty whitelist means no filtering in
	 * loadTargetExtensions.
	 */
	protected Set<String> getExtensionWhitelist(final String extension) {
		final LiferayClientConfiguration configuration = LiferayClientConfiguration.getInstance();
		final Set<String> extensionWhitelist;
		if (configuration.getConversionExtensionsSinglepage().contains(extension)) {
			extensionWhitelist = configuration.getConversionExtensionsWhitelistSinglepage();
		} else {
			extensionWhitelist = configuration.getConversionExtensionsWhitelistMultipage();
		}
		return extensionWhitelist;
	}

	private String[] getTargetExtensionsFromCache(final String extension) {
		final String cacheKey = CONVERSIONS_EXTENSIONS_PREFIX + extension;
		final String[] cachedResult = getCacheTool().get(CACHE_NAME, cacheKey);
		if (LOG.isDebugEnabled()) {
			if (cachedResult != null) {
				LOG.debug("Cache hit for {}", cacheKey);
			} else {
				LOG.debug("Cache miss for {}", cacheKey);
			}
		}
		return cachedResult;
	}

	private void putTargetExtensionsToCache(final String extension, final String[] targetExtensions) {
		final String cacheKey = CONVERSIONS_EXTENSIONS_PREFIX + extension;
		getCacheTool().put(CACHE_NAME, cacheKey, targetExtensions);
	}

	/**
	 * Builds a map from each source extension to the union of target extensions over all
	 * conversions. For example, a source type with extensions {".a", ".b"} and a target type with
	 * {".c"} yields a→{c} and b→{c}. Later conversions from the same extension add to the same
	 * set.
	 */
	private Map<String, Set<String>> getSupportedConversionsExtensions() {
		final Map<String, Set<String>> supportedConversionsExtensions = new HashMap<>();
		final List<AvailableConversion> availableConversions = getAvailableConversions();
		for (final AvailableConversion availableConversion : availableConversions) {
			final Conversion conversion = availableConversion.getConversion();
			final MediaType from = conversion.getFrom();
			final Set<String> fromExtensions = getExtensionsWithoutLeadingDot(from);
			if (fromExtensions != null) {
				for (final String fromExtension : fromExtensions) {
					addExtensions(supportedConversionsExtensions, fromExtension, conversion.getTo());
				}
			}
		}
		return supportedConversionsExtensions;
	}

	private void addExtensions(final Map<String, Set<String>> supportedConversionsExtensions, final String fromExtension, final MediaType to) {
		// The key is added even when the target type has no extensions, which leaves an empty set;
		// loadTargetExtensions treats that the same as a missing key.
		final Set<String> toExtensions = supportedConversionsExtensions.computeIfAbsent(fromExtension, unused -> new HashSet<>());
		final Set<String> newToExtensions = getExtensionsWithoutLeadingDot(to);
		if (newToExtensions != null) {
			toExtensions.addAll(newToExtensions);
		}
	}

	/**
	 * Null or empty results from MimeTypesUtil are returned unchanged, so callers must check for
	 * null. Otherwise the order is kept, and null entries are skipped.
	 */
	private Set<String> getExtensionsWithoutLeadingDot(final MediaType from) {
		final Set<String> extensions = MimeTypesUtil.getExtensions(from.getFullType());
		if (extensions == null || extensions.isEmpty()) {
			return extensions;
		}
		final LinkedHashSet<String> extensionsWithoutLeadingDot = new LinkedHashSet<>(extensions.size());
		for (final String extension : extensions) {
			if (extension != null) {
				extensionsWithoutLeadingDot.add(getExtensionWithoutLeadingDot(extension));
			}
		}
		return extensionsWithoutLeadingDot;
	}

	private String getExtensionWithoutLeadingDot(final String extension) {
		// A lone "." has length 1, so it is returned as it is rather than as an empty string.
		if (extension.startsWith(".") && extension.length() > 1) {
			return extension.substring(1);
		}
		return extension;
	}

	/**
	 * A null or empty load returns a fresh empty list and is not cached, so the next call tries
	 * the service again.
	 */
	public List<AvailableConversion> getAvailableConversions() {
		List<AvailableConversion> conversions = getAvailableConversionsFromCache();
		if (conversions == null) {
			synchronized (this) {
				conversions = getAvailableConversionsFromCache();
				if (conversions == null) {
					conversions = loadAvailableConversions();
					if (conversions == null || conversions.isEmpty()) {
						LOG.warn("No conversions available");
						return Collections.emptyList();
					}
					putAvailableConversionsToCache(conversions);
				}
			}
		}
		return conversions;
	}

	private List<AvailableConversion> getAvailableConversionsFromCache() {
		final List<AvailableConversion> conversions = getCacheTool().get(CACHE_NAME, CONVERSIONS_KEY);
		if (LOG.isDebugEnabled()) {
			if (conversions == null) {
				LOG.debug("Cache miss for {}", CONVERSIONS_KEY);
			} else {
				LOG.debug("Cache hit for {}", CONVERSIONS_KEY);
			}
		}
		return conversions;
	}

	private void putAvailableConversionsToCache(final List<AvailableConversion> conversions) {
		// The cast throws ClassCastException if the loaded list is not Serializable.
		getCacheTool().put(CACHE_NAME, CONVERSIONS_KEY, (Serializable) conversions);
	}

	protected List<AvailableConversion> loadAvailableConversions() {
		return QetcherLiferayServiceUtil.getAvailableConversions();
	}

	/**
	 * The registry is a top-level type such as "image". The returned view cannot be modified, so
	 * callers cannot change the cached set through it.
	 */
	public Set<String> getSourceMediaTypesForRegistry(final String registry) {
		HashSet<String> result = getSupportedSourceMimeTypesFromCache(registry);
		if (result == null) {
			synchronized (this) {
				result = getSupportedSourceMimeTypesFromCache(registry);
				if (result == null) {
					result = loadSupportedSourceMimeTypes(registry);
					putSupportedSourceMimeTypesToCache(registry, result);
				}
			}
		}
		return Collections.unmodifiableSet(result);
	}

	private HashSet<String> getSupportedSourceMimeTypesFromCache(final String registry) {
		final String cacheKey = SOURCE_MEDIA_TYPES_REGISTRY_PREFIX + registry;
		final HashSet<String> cachedResult = getCacheTool().get(CACHE_NAME, cacheKey);
		if (LOG.isDebugEnabled()) {
			if (cachedResult != null) {
				LOG.debug("Cache hit for {}", cacheKey);
			} else {
				LOG.debug("Cache miss for {}", cacheKey);
			}
		}
		return cachedResult;
	}

	private void putSupportedSourceMimeTypesToCache(final String registry, final HashSet<String> mimeTypes) {
		final String cacheKey = SOURCE_MEDIA_TYPES_REGISTRY_PREFIX + registry;
		getCacheTool().put(CACHE_NAME, cacheKey, mimeTypes);
	}

	/**
	 * The cache tool is looked up from the factory supplier on every call rather than held in a
	 * field.
	 */
	protected CacheTool getCacheTool() {
		return LiferayAbstractionFactorySupplier.getInstance().getCacheTool();
	}

	private HashSet<String> loadSupportedSourceMimeTypes(final String registry) {
		final MediaType registryMediaType = new MediaType(registry, "*");
		final List<AvailableConversion> availableConversions = getAvailableConversions();
		final HashSet<String> mimeTypes = new HashSet<>();
		for (final AvailableConversion availableConversion : availableConversions) {
			final MediaType from = availableConversion.getConversion().getFrom();
			if (!from.isWildcardType() && !from.isWildcardSubtype() && from.isCompatible(registryMediaType)) {
				mimeTypes.add(from.getFullType());
			}
		}
		return mimeTypes;
	}

}
