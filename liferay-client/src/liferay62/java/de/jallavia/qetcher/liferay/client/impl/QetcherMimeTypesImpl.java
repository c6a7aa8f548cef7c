/*
 * Implements Liferay's MimeTypes by looking up media types in extension data from the Qetcher
 * service first and falling back to the wrapped Liferay instance. A lookup by file or stream first
 * checks Qetcher's mapping for each dot-suffix of the name. Next it sniffs the content through the
 * wrapped instance. Last it looks up the name again, with Liferay as the final fallback. Two
 * tables are loaded lazily from QetcherLiferayServiceUtil and kept in a shared cache under fixed
 * keys, using double-checked locking on this instance: extension infos, and extensions grouped by
 * media type. Empty tables are not cached, so the next call loads again.
 */
package de.jallavia.qetcher.liferay.client.impl;

import com.liferay.portal.kernel.util.MimeTypes;

import de.jallavia.qetcher.client.model.v1.FileExtensionInfos;
import de.jallavia.qetcher.client.model.v1.MediaType;
import de.jallavia.qetcher.client.model.v1.MediaTypeInfo;
import de.jallavia.qetcher.liferay.abstraction.CacheTool;
import de.jallavia.qetcher.liferay.client.impl.abstraction.LiferayAbstractionFactorySupplier;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.io.FilenameUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class QetcherMimeTypesImpl implements MimeTypes {
	/**
	 * Sniffing results equal to this are treated as no answer, so that the name-based lookup still
	 * gets a chance.
	 */
	private static final String APPLICATION_OCTETSTREAM = "application/octet-stream";
	private static final String CACHE_NAME = "de.jallavia.qetcher.liferay.MimeTypesCache";
	private static final String FILEEXTENSION_INFOS_KEY = "mediaTypesByExtension";
	private static final String EXTENSIONS_BY_MEDIATYPE_KEY = "extensionsByMediaType";
	/**
	 * Handed to the wrapped instance in place of the real file name when only the content is to be
	 * examined.
	 */
	private static final String UNUSABLEFILENAME = "unusablefilename";
	private static final boolean PREFER_QETCHER_FILENAME_MEDIA_TYPE = true;

	private static final Logger LOG = LoggerFactory.getLogger(QetcherMimeTypesImpl.class);

	/**
	 * Delegate used for content sniffing, for every fallback, and for isWebImage.
	 */
	private final MimeTypes liferayMimeTypes;

	public QetcherMimeTypesImpl(final MimeTypes liferayMimeTypes) {
		this.liferayMimeTypes = liferayMimeTypes;
	}

	/**
	 * The file must not be null, because its name is read before anything else; after the first
	 * miss, getFilenameContentType checks the Qetcher mapping a second time before asking Liferay.
	 */
	public String getContentType(final File file) {
		final Optional<String> contentType = getQetcherFilenameContentType(file.getName());
		if (contentType.isPresent()) {
			return contentType.get();
		}

		// Not found, try file

		return getFileContentType(file).orElseGet(() -> getFilenameContentType(file.getName()));
	}

	@Override
	public String getContentType(final File file, final String fileName) {
		// If both are null the Qetcher name lookup is skipped. When only fileName is null, the
		// file's own name is used for this first lookup and the last one.
		if (file != null || fileName != null) {
			String actualFileName = fileName;
			if (actualFileName == null) {
				actualFileName = file.getName();
			}
			Optional<String> contentType = getQetcherFilenameContentType(actualFileName);
			if (contentType.isPresent()) {
				return contentType.get();
			}
		}

		// With a null fileName the file's name is used, and when both are null, null goes straight
		// to Liferay; getFileContentType returns empty for a null file.
		return getFileContentType(file).orElseGet(() -> getFilenameContentType(fileName != null || file == null ? fileName : file.getName()));
	}

	@Override
	public String getContentType(final InputStream inputStream, final String fileName) {
		// A null name skips the Qetcher lookup, and the final fallback then passes null on to
		// Liferay.
		if (fileName != null) {
			final Optional<String> contentType = getQetcherFilenameContentType(fileName);
			if (contentType.isPresent()) {
				return contentType.get();
			}
		}
		return getInputStreamContentType(inputStream).orElseGet(() -> getFilenameContentType(fileName));
	}

	@Override
	public String getContentType(final String fileName) {
		return getFilenameContentType(fileName);
	}

	@Override
	public boolean isWebImage(final String mimeType) {
		return liferayMimeTypes.isWebImage(mimeType);
	}

	/**
	 * Returns empty for a null or missing file, and when the delegate answers null, an empty
	 * string or octet-stream.
	 */
	protected Optional<String> getFileContentType(final File file) {
		if (file != null && file.exists()) {
			final String contentType = liferayMimeTypes.getContentType(file, UNUSABLEFILENAME);
			if (contentType != null && !contentType.isEmpty() && !APPLICATION_OCTETSTREAM.equals(contentType)) {
				LOG.info("Have content type by file contents for file name {}: {}", file.getName(), contentType);
				return Optional.of(contentType);
			} else {
				return Optional.empty();
			}
		} else {
			return Optional.empty();
		}
	}

	protected Optional<String> getInputStreamContentType(final InputStream inputStream) {
		if (inputStream == null) {
			return Optional.empty();
		}
		final String contentType = liferayMimeTypes.getContentType(inputStream, UNUSABLEFILENAME);
		if (contentType != null && !contentType.isEmpty() && !APPLICATION_OCTETSTREAM.equals(contentType)) {
			LOG.info("Have content type by input stream contents: {}", contentType);
			return Optional.of(contentType);
		} else {
			return Optional.empty();
		}
	}

	@Override
	public String getExtensionContentType(final String extension) {
		final FileExtensionInfos fileExtensions = getFileExtensions();

		// Liferay's answer is used only when Qetcher has no entry for this extension.
		return fileExtensions.getMediaType(extension)
				.map(mediaType -> {
					LOG.debug("Using media type from Qetcher for extension '{}': '{}'", extension, mediaType);
					return mediaType;
				})
				.map(MediaType::getFullType)
				.orElseGet(() -> liferayMimeTypes.getExtensionContentType(extension));
	}

	private String getFilenameContentType(final String filename) {
		// Null or empty names go straight to Liferay, since FilenameUtils.getName(null) returns
		// null and getFilenameExtensions would then dereference it.
		if (filename == null || filename.isEmpty()) {
			return liferayMimeTypes.getContentType(filename);
		}
		return getQetcherFilenameContentType(filename)
				.orElseGet(() -> liferayMimeTypes.getContentType(filename));
	}

	/**
	 * Candidates run from longest to shortest and the first hit wins, so for "a.tar.gz" the suffix
	 * "tar.gz" is tried before "gz".
	 */
	private Optional<String> getQetcherFilenameContentType(final String filename) {
		final FileExtensionInfos fileExtensions = getFileExtensions();
		final List<String> extensions = getFilenameExtensions(filename);
		for (final String extension : extensions) {
			final Optional<MediaType> mediaType = fileExtensions.getMediaType(extension);
			if (mediaType.isPresent()) {
				LOG.debug("Using media type from Qetcher for filename '{}': '{}'", filename, mediaType.get());
				return Optional.of(mediaType.get().getFullType());
			}
		}
		return Optional.empty();
	}

	/**
	 * Directory parts are stripped, then each text after a dot is collected without the dot. For
	 * "a.tar.gz": idx=1 gives "tar.gz", idx=5 gives "gz", and no dot follows index 6. "a." yields
	 * nothing, because a trailing dot ends the loop. In "a..b" the suffix ".b" is skipped and "b"
	 * is kept.
	 */
	protected List<String> getFilenameExtensions(String filename) {
		final String simpleName = FilenameUtils.getName(filename);
		int startIdx = 0;
		int idx = 0;
		final List<String> extensions = new ArrayList<>(2);
		while (simpleName.length() > startIdx && (idx = simpleName.indexOf('.', startIdx)) != -1 && simpleName.length() > idx + 1) {
			final String extension = simpleName.substring(idx + 1);
			if (extension.length() > 0 && !extension.startsWith(".")) {
				extensions.add(extension);
			}
			startIdx = idx + 1;
		}
		return extensions;
	}

	@Override
	public Set<String> getExtensions(final String contentType) {
		// The key is lowercased to match the lowercase keys built by toExtensionsByMediaType;
		// contentType must not be null.
		final Set<String> extensions = getExtensionsByMediaType().get(contentType.toLowerCase());
		if (extensions != null) {
			return extensions;
		}
		return liferayMimeTypes.getExtensions(contentType);
	}

	/**
	 * The cache is read without the lock and read again under it, so each instance loads at most
	 * once at a time. An empty result is returned but not cached.
	 */
	public FileExtensionInfos getFileExtensions() {
		FileExtensionInfos fileExtensions = getFileExtensionsFromCache();
		if (fileExtensions == null) {
			synchronized (this) {
				fileExtensions = getFileExtensionsFromCache();
				if (fileExtensions == null) {
					fileExtensions = loadFileExtensions();
					if (!fileExtensions.getEntries().isEmpty()) {
						putFileExtensionsToCache(fileExtensions);
					}
				}
			}
		}
		return fileExtensions;
	}

	private FileExtensionInfos getFileExtensionsFromCache() {
		try {
			// Values are wrapped in a one-element array. Any failure while reading is logged and
			// treated as a miss, which triggers a reload.
			final Object[] cached = (Object[]) getCacheTool().get(CACHE_NAME, FILEEXTENSION_INFOS_KEY);
			if (cached == null) {
				LOG.debug("Cache miss for {}", FILEEXTENSION_INFOS_KEY);
				return null;
			} else {
				LOG.debug("Cache hit for {}", FILEEXTENSION_INFOS_KEY);
				return (FileExtensionInfos) cached[0];
			}
		} catch (final Exception e) {
			LOG.warn("Error accessing cache", e);
			return null;
		}
	}

	private FileExtensionInfos loadFileExtensions() {
		LOG.info("Loading file extensions");
		return QetcherLiferayServiceUtil.getFileExtensions();
	}

	private void putFileExtensionsToCache(final FileExtensionInfos fileExtensions) {
		// Wrapped in an array to match what getFileExtensionsFromCache unwraps.
		final Object[] cached = new Object[] {
				fileExtensions
		};
		getCacheTool().put(CACHE_NAME, FILEEXTENSION_INFOS_KEY, cached);
	}

	private Map<String, LinkedHashSet<String>> getExtensionsByMediaType() {
		Map<String, LinkedHashSet<String>> extensionsByMediaType = getExtensionsByMediaTypeFromCache();
		if (extensionsByMediaType == null) {
			synchronized (this) {
				extensionsByMediaType = getExtensionsByMediaTypeFromCache();
				if (extensionsByMediaType == null) {
					extensionsByMediaType = loadExtensionsByMediaType();
					if (!extensionsByMediaType.isEmpty()) {
						putExtensionsByMediaTypeToCache(extensionsByMediaType);
					}
				}
			}
		}
		return extensionsByMediaType;
	}

	@SuppressWarnings("unchecked")
	private Map<String, LinkedHashSet<String>> getExtensionsByMediaTypeFromCache() {
		try {
			final Object[] cached = (Object[]) getCacheTool().get(CACHE_NAME, EXTENSIONS_BY_MEDIATYPE_KEY);
			if (cached == null) {
				LOG.debug("Cache miss for {}", EXTENSIONS_BY_MEDIATYPE_KEY);
				return null;
			} else {
				LOG.debug("Cache hit for {}", EXTENSIONS_BY_MEDIATYPE_KEY);
				return (Map<String, LinkedHashSet<String>>) cached[0];
			}
		} catch (final Exception e) {
			LOG.warn("Error accessing cache", e);
			return null;
		}
	}

	private Map<String, LinkedHashSet<String>> loadExtensionsByMediaType() {
		LOG.info("Loading file media types");
		final List<MediaTypeInfo> mediaTypes = QetcherLiferayServiceUtil.getMediaTypes();
		return toExtensionsByMediaType(mediaTypes);
	}

	protected Map<String, LinkedHashSet<String>> toExtensionsByMediaType(final List<MediaTypeInfo> mediaTypes) {
		// Sized for one key per media type; aliases can add more.
		final Map<String, LinkedHashSet<String>> extensionsByMediaType = newHashMap(mediaTypes.size());
		// Apply main mappings first
		for (final MediaTypeInfo mediaTypeInfo : mediaTypes) {
			final List<String> extensions = mediaTypeInfo.getExtensions();
			if (extensions != null && !extensions.isEmpty()) {
				final List<String> extensionsWithLeadingDot = addLeadingDot(extensions);
				// Keys are lowercased and each extension gets a dot, so "pdf" becomes ".pdf".
				final String mediaTypeString = mediaTypeInfo.getMediaType().getFullType().toLowerCase();
				// Infos sharing a type merge into one set. LinkedHashSet drops duplicates and
				// keeps order, so main extensions come before any added through aliases.
				extensionsByMediaType.computeIfAbsent(mediaTypeString, s -> new LinkedHashSet<>()).addAll(extensionsWithLeadingDot);
			}
		}
		// Apply aliases after main mappings
		for (final MediaTypeInfo mediaTypeInfo : mediaTypes) {
			final List<String> extensions = mediaTypeInfo.getExtensions();
			final List<MediaType> aliases = mediaTypeInfo.getAliases();
			// Each alias type maps to the same extensions as its main type, appended to any set it
			// already has.
			if (extensions != null && !extensions.isEmpty() && aliases != null && !aliases.isEmpty()) {
				final List<String> extensionsWithLeadingDot = addLeadingDot(extensions);
				for (final MediaType alias : aliases) {
					final String mediaTypeString = alias.getFullType().toLowerCase();
					extensionsByMediaType.computeIfAbsent(mediaTypeString, s -> new LinkedHashSet<>()).addAll(extensionsWithLeadingDot);
				}
			}
		}
		return extensionsByMediaType;
	}

	private List<String> addLeadingDot(final List<String> extensions) {
		return extensions.stream()
				.map(extension -> ".".concat(extension))
				.collect(Collectors.toList());
	}

	private static <K, V> HashMap<K, V> newHashMap(int expectedSize) {
		// Keeps the map under HashMap's 0.75 load factor. For 3 entries, 3/0.75 = 4, plus 1 gives
		// a capacity of 5; for 0 entries the minimum of 4 applies.
		return new HashMap<>(Math.max((int)(expectedSize / 0.75F) + 1, 4));
	}

	private void putExtensionsByMediaTypeToCache(final Map<String, LinkedHashSet<String>> extensionsByMediaType) {
		final Object[] cached = new Object[] {
				extensionsByMediaType
		};
		getCacheTool().put(CACHE_NAME, EXTENSIONS_BY_MEDIATYPE_KEY, cached);
	}

	/**
	 * Fetched from the factory on each call rather than held in a field.
	 */
	private CacheTool getCacheTool() {
		return LiferayAbstractionFactorySupplier.getInstance().getCacheTool();
	}
}
