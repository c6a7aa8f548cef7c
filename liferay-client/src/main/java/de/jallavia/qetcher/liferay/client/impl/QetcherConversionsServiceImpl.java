/*
 * Answers which target file extensions and which source media types the conversion service
 * supports. The answers are derived from the list of available conversions fetched through the
 * client, with media types mapped to file extensions by Liferay's MimeTypesUtil. Every lookup
 * first asks QetcherConversionsCache; on a miss it takes the instance lock, checks the cache
 * again, then loads and stores the value, so concurrent misses load only once. Target extensions
 * are narrowed by the configured single-page or multi-page whitelist. The configuration is
 * required and is rebuilt on every activation or modification.
 */
package de.jallavia.qetcher.liferay.client.impl;

import com.liferay.portal.configuration.metatype.bnd.util.ConfigurableUtil;
import com.liferay.portal.kernel.util.MimeTypesUtil;

import de.jallavia.qetcher.client.model.v1.AvailableConversion;
import de.jallavia.qetcher.client.model.v1.Conversion;
import de.jallavia.qetcher.client.model.v1.MediaType;
import de.jallavia.qetcher.liferay.client.QetcherClientService;
import de.jallavia.qetcher.liferay.client.QetcherConversionsService;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.osgi.service.component.annotations.Activate;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.ConfigurationPolicy;
import org.osgi.service.component.annotations.Modified;
import org.osgi.service.component.annotations.Reference;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component(
	configurationPid = "de.jallavia.qetcher.liferay.client.impl.QetcherConfiguration",
	configurationPolicy = ConfigurationPolicy.REQUIRE
)
public class QetcherConversionsServiceImpl implements QetcherConversionsService {
	/**
	 * Shared zero-length result for every case with no target extensions. It is also handed to the
	 * cache for such extensions.
	 */
	private static final String[] EMPTY_STRING_ARRAY = new String[0];

	private static final Logger LOG = LoggerFactory.getLogger(QetcherConversionsServiceImpl.class);

	private QetcherClientService clientService;
	private QetcherConversionsCache conversionsCache;

	/**
	 * Read by getExtensionWhitelist, so target-extension loading depends on activate having run
	 * first.
	 */
	private QetcherConfiguration configuration;

	@Reference
	public void setClientService(final QetcherClientService clientService) {
		this.clientService = clientService;
	}

	@Reference
	public void setConversionsCache(final QetcherConversionsCache conversionsCache) {
		this.conversionsCache = conversionsCache;
	}

	@Activate
	@Modified
	public synchronized void activate(final Map<String, Object> configurationProperties) {
		LOG.debug("Configuration was set");
		configuration = ConfigurableUtil.createConfigurable(QetcherConfiguration.class, configurationProperties);
	}

	@Override
	public String[] getTargetExtensionsForExtension(final String extension) {
		// Null or empty input returns the empty array without touching the cache.
		if (extension == null || extension.isEmpty()) {
			return EMPTY_STRING_ARRAY;
		}

		// A lock-free cache read handles the common hit. The check is repeated under the lock so
		// that threads which missed together do not each load and store.
		String[] result = conversionsCache.getTargetExtensionsFromCache(extension);
		if (result == null) {
			synchronized (this) {
				result = conversionsCache.getTargetExtensionsFromCache(extension);
				if (result == null) {
					result = loadTargetExtensions(extension);
					// The loaded result is handed to the cache even when it is empty.
					conversionsCache.putTargetExtensionsToCache(extension, result);
				}
			}
		}

		return result;
	}

	/**
	 * Builds a map from every source extension to its target extensions, looks up the given
	 * extension, removes the source itself, applies the whitelist and sorts the result. Example:
	 * if "docx" maps to {pdf, docx, png} and the whitelist is {pdf}, removal leaves {pdf, png},
	 * retention leaves {pdf}, and the result is ["pdf"].
	 */
	private String[] loadTargetExtensions(final String extension) {
		final Map<String, Set<String>> supportedConversionsExtensions = getSupportedConversionsExtensions();
		Set<String> targetExtensions = supportedConversionsExtensions.get(extension);
		final String[] newResult;
		if (targetExtensions != null && !targetExtensions.isEmpty()) {
			LOG.debug("Found {} conversions for source extension {}", targetExtensions.size(), extension);
			final Set<String> extensionWhitelist = getExtensionWhitelist(extension);
			// Copying and filtering are skipped when no whitelist applies and the source extension
			// is not among its own targets. In that case the looked-up set is used directly.
			if ((extensionWhitelist != null && !extensionWhitelist.isEmpty()) || targetExtensions.contains(extension)) {
				// Works on a copy so the set looked up in the map is left unmodified.
				targetExtensions = new HashSet<>(targetExtensions);
				// the source extension itself is not part of the result
				targetExtensions.remove(extension);
				if (extensionWhitelist != null && !extensionWhitelist.isEmpty()) {
					// only keep the extensions from the whitelist
					targetExtensions.retainAll(extensionWhitelist);
				}
			}

			if (targetExtensions.isEmpty()) {
				newResult = EMPTY_STRING_ARRAY;
			} else {
				newResult = targetExtensions.toArray(new String[targetExtensions.size()]);
			}
		} else {
			LOG.debug("Found no conversions for source extension {}", extension);
			newResult = EMPTY_STRING_ARRAY;
		}

		// Sort results by name
		Arrays.sort(newResult);

		return newResult;
	}

	protected Set<String> getExtensionWhitelist(final String extension) {
		final Set<String> extensionWhitelist;
		// Only an exact match in the single-page list selects the single-page whitelist. Every
		// other extension, including unlisted ones, uses the multi-page whitelist.
		if (configuration.conversionExtensionsSinglepage().contains(extension)) {
			extensionWhitelist = configuration.conversionExtensionsWhitelistSinglepage();
		} else {
			extensionWhitelist = configuration.conversionExtensionsWhitelistMultipage();
		}
		return extensionWhitelist;
	}

	/**
	 * A source media type with several extensions adds one entry per extension. Each entry merges
	 * all extensions of that conversion's target type. Source types with no known extensions are
	 * skipped.
	 */
	private Map<String, Set<String>> getSupportedConversionsExtensions() {
		final Map<String, Set<String>> supportedConversionsExtensions = new HashMap<>();

		final List<AvailableConversion> availableConversions = getAvailableConversions();
		for (final AvailableConversion availableConversion : availableConversions) {
			final Conversion conversion = availableConversion.getConversion();
			final MediaType from = conversion.getFrom();
			final Set<String> fromExtensions = getExtensionsWithoutLeadingDot(from);
			if (fromExtensions != null) {
				for(final String fromExtension : fromExtensions) {
					addExtensions(supportedConversionsExtensions, fromExtension, conversion.getTo());
				}
			}
		}
		return supportedConversionsExtensions;
	}

	private void addExtensions(final Map<String, Set<String>> supportedConversionsExtensions, final String fromExtension, final MediaType to) {
		// The entry is created before the target extensions are known. A target type without
		// extensions therefore still leaves its key mapped to an empty set, which
		// loadTargetExtensions treats as no conversions.
		final Set<String> toExtensions =  supportedConversionsExtensions.computeIfAbsent(fromExtension, unused -> new HashSet<>());
		final Set<String> newToExtensions = getExtensionsWithoutLeadingDot(to);
		if (newToExtensions != null) {
			toExtensions.addAll(newToExtensions);
		}
	}

	/**
	 * Example: {".doc", "docx"} becomes {"doc", "docx"}, in insertion order. Null elements are
	 * dropped, and a null or empty input set is returned as it is.
	 */
	private Set<String> getExtensionsWithoutLeadingDot(final MediaType mediaType) {
		final Set<String> extensions = getExtensionsForMediaType(mediaType);
		if (extensions != null && !extensions.isEmpty()) {
			final LinkedHashSet<String> extensionsWithoutLeadingDot = new LinkedHashSet<>(extensions.size());
			for (final String extension : extensions) {
				if (extension != null) {
					extensionsWithoutLeadingDot.add(getExtensionWithoutLeadingDot(extension));
				}
			}
			return extensionsWithoutLeadingDot;
		} else {
			return extensions;
		}
	}

	private Set<String> getExtensionsForMediaType(final MediaType mediaType) {
		// Uses the same double-checked cache pattern, keyed by media type.
		Set<String> extensions = conversionsCache.getExtensionsForMediaTypeFromCache(mediaType);
		if (extensions == null) {
			synchronized (this) {
				extensions = conversionsCache.getExtensionsForMediaTypeFromCache(mediaType);
				if (extensions == null) {
					extensions = loadExtensionsForMediaType(mediaType);
					conversionsCache.putExtensionsForMediaTypeToCache(mediaType, extensions);
				}
			}
		}
		return extensions;
	}

	private Set<String> loadExtensionsForMediaType(final MediaType mediaType) {
		// Looks up the extensions by the full "type/subtype" string of the media type.
		return MimeTypesUtil.getExtensions(mediaType.getFullType());
	}

	private String getExtensionWithoutLeadingDot(final String extension) {
		// A lone "." is not stripped, because the length check keeps single-character strings
		// unchanged.
		if (extension.startsWith(".") && extension.length() > 1) {
			return extension.substring(1);
		}
		return extension;
	}

	@Override
	public List<AvailableConversion> getAvailableConversions() {
		List<AvailableConversion> conversions = conversionsCache.getAvailableConversionsFromCache();
		if (conversions == null) {
			synchronized (this) {
				conversions = conversionsCache.getAvailableConversionsFromCache();
				if (conversions == null) {
					conversions = loadAvailableConversions();
					// A null or empty load is logged and an empty list is returned without
					// caching. The next call therefore loads from the client again.
					if (conversions == null || conversions.isEmpty()) {
						LOG.warn("No conversions available");
						return Collections.emptyList();
					}
					conversionsCache.putAvailableConversionsToCache(conversions);
				}
			}
		}
		return conversions;
	}

	protected List<AvailableConversion> loadAvailableConversions() {
		// Blocks until the client responds. A failure surfaces as a CompletionException from join.
		return clientService.client().getAvailableConversions().join();
	}

	@Override
	public Set<String> getSourceMediaTypesForRegistry(final String registry) {
		HashSet<String> result = conversionsCache.getSupportedSourceMimeTypesFromCache(registry);
		if (result == null) {
			synchronized (this) {
				result = conversionsCache.getSupportedSourceMimeTypesFromCache(registry);
				if (result == null) {
					result = loadSupportedSourceMimeTypes(registry);
					conversionsCache.putSupportedSourceMimeTypesToCache(registry, result);
				}
			}
		}
		// Callers get a read-only view of the set held in the cache.
		return Collections.unmodifiableSet(result);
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
