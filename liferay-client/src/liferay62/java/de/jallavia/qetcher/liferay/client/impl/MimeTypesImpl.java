/*
 * Resolves a MIME content type by first letting a delegate MimeTypes sniff a file or stream, then
 * matching filename extensions against tables fetched through QetcherLiferayServiceUtil, and
 * finally using the delegate's own name-based answer. Two lookup tables, extension infos and a
 * media-type-to-extensions map, are loaded on first use and kept in a shared cache reached through
 * CacheTool. On a miss they are reloaded under a lock on the singleton. The delegate must be set
 * through setLiferayMimeTypes before any lookup that reaches it.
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

import org.apache.commons.io.FilenameUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MimeTypesImpl implements MimeTypes {
	/**
	 * Sniffing that yields this generic type counts as no answer, so the filename lookup runs
	 * instead.
	 */
	public static final String APPLICATION_OCTETSTREAM = "application/octet-stream";
	private static final String CACHE_NAME = "de.jallavia.qetcher.liferay.MimeTypesCache";
	private static final String FILEEXTENSION_INFOS_KEY = "mediaTypesByExtension";
	private static final String EXTENSIONS_BY_MEDIATYPE_KEY = "extensionsByMediaType";
	/**
	 * Passed to the delegate instead of the caller's filename when sniffing content; the real name
	 * is only consulted afterwards, via the extension tables.
	 */
	private static final String UNUSABLEFILENAME = "unusablefilename";

	private static final Logger LOG = LoggerFactory.getLogger(MimeTypesImpl.class);

	/**
	 * Eager singleton; the private constructor leaves getInstance as the only way to obtain it.
	 */
	private static final MimeTypesImpl INSTANCE = new MimeTypesImpl();

	/**
	 * Null until setLiferayMimeTypes runs; sniffing, isWebImage and every fallback dereference it.
	 */
	private MimeTypes liferayMimeTypes;

	public static MimeTypes getInstance() {
		return INSTANCE;
	}

	private MimeTypesImpl() {
	}

	public void setLiferayMimeTypes(final MimeTypes liferayMimeTypes) {
		LOG.info("Have liferay MimeTypes: {}", liferayMimeTypes);
		this.liferayMimeTypes = liferayMimeTypes;
	}

	public String getContentType(final File file) {
		return getFileContentType(file)
				.orElseGet(() -> getFilenameContentType(file.getName()));
	}

	@Override
	public String getContentType(final File file, final String fileName) {
		return getFileContentType(file)
				.orElseGet(() -> getFilenameContentType(fileName));
	}

	@Override
	public String getContentType(final InputStream inputStream, final String fileName) {
		return getInputStreamContentType(inputStream)
				.orElseGet(() -> getFilenameContentType(fileName));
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
	 * Yields a value only when the delegate returns a non-empty, non-octet-stream type; a null
	 * file skips the delegate entirely.
	 */
	protected Optional<String> getFileContentType(final File file) {
		if (file == null) {
			return Optional.empty();
		}

		final String contentType = liferayMimeTypes.getContentType(file, UNUSABLEFILENAME);
		if (contentType != null && !contentType.isEmpty() && !APPLICATION_OCTETSTREAM.equals(contentType)) {
			return Optional.of(contentType);
		} else {
			return Optional.empty();
		}
	}

	protected Optional<String> getInputStreamContentType(final InputStream in) {
		if (in == null) {
			return Optional.empty();
		}

		final String contentType = liferayMimeTypes.getContentType(in, UNUSABLEFILENAME);
		if (contentType != null && !contentType.isEmpty() && !APPLICATION_OCTETSTREAM.equals(contentType)) {
			return Optional.of(contentType);
		} else {
			return Optional.empty();
		}
	}

	/**
	 * The Qetcher table wins when it knows the extension; the logging map step passes the media
	 * type through unchanged before it is turned into a string.
	 */
	@Override
	public String getExtensionContentType(final String extension) {
		final FileExtensionInfos fileExtensions = getFileExtensions();
		return fileExtensions.getMediaType(extension)
				.map(mediaType -> {
					LOG.info("Using media type from Qetcher for extension '{}': '{}'", extension, mediaType);
					return mediaType;
				})
				.map(MediaType::toString)
				.orElseGet(() -> liferayMimeTypes.getExtensionContentType(extension));
	}

	/**
	 * Tries each candidate extension in the order produced by getFilenameExtensions and returns
	 * the first known one, so for "archive.tar.gz" the compound "tar.gz" is checked before "gz".
	 */
	private String getFilenameContentType(final String filename) {
		final FileExtensionInfos fileExtensions = getFileExtensions();
		final List<String> extensions = getFilenameExtensions(filename);
		for (final String extension : extensions) {
			final Optional<MediaType> mediaType = fileExtensions.getMediaType(extension);
			if (mediaType.isPresent()) {
				LOG.info("Using media type from Qetcher for filename '{}': '{}'", filename, mediaType);
				return mediaType.get().toString();
			}
		}
		return liferayMimeTypes.getContentType(filename);
	}

	/**
	 * Lists every suffix that follows a dot, longest first: "archive.tar.gz" gives startIdx 0, a
	 * dot at 7 and "tar.gz", then startIdx 8, a dot at 11 and "gz", then no more dots, so the
	 * result is ["tar.gz", "gz"].
	 */
	protected List<String> getFilenameExtensions(final String filename) {
		// Drops any directory part so dots in folder names are not mistaken for extensions.
		final String simpleName = FilenameUtils.getName(filename);
		final List<String> extensions = new ArrayList<>(2);
		int startIdx = 0;
		while (simpleName.length() > startIdx) {
			final int idx = simpleName.indexOf('.', startIdx);
			// A name ending in a dot stops the scan, so "file." yields an empty list.
			if (idx == -1 || simpleName.length() <= idx + 1) {
				break;
			}
			final String extension = simpleName.substring(idx + 1);
			// A suffix that starts with a dot comes from consecutive dots and is skipped; "a..b"
			// yields only ["b"].
			if (extension.length() > 0 && !extension.startsWith(".")) {
				extensions.add(extension);
			}
			startIdx = idx + 1;
		}
		return extensions;
	}

	@Override
	public Set<String> getExtensions(final String contentType) {
		// Keys were lowercased when the map was built, so the query is lowercased too to match
		// regardless of case.
		final LinkedHashSet<String> extensions = getExtensionByMediaType().get(contentType.toLowerCase());
		if (extensions != null) {
			return extensions;
		}
		return liferayMimeTypes.getExtensions(contentType);
	}

	/**
	 * Double-checked loading: the lock-free read serves the common case, and the second read
	 * inside the lock keeps threads that waited from loading and storing the table again.
	 */
	public FileExtensionInfos getFileExtensions() {
		FileExtensionInfos fileExtensions = getFileExtensionsFromCache();

		if (fileExtensions == null) {
			synchronized (this) {
				// Someone else may have loaded the cache meanwhile...
				fileExtensions = getFileExtensionsFromCache();
				if (fileExtensions == null) {
					fileExtensions = loadFileExtensions();
					putFileExtensionsToCache(fileExtensions);
				}
			}
		}

		return fileExtensions;
	}

	private FileExtensionInfos getFileExtensionsFromCache() {
		try {
			// Entries are stored wrapped in a one-element Object array; any failure, including a
			// bad cast, is logged and treated as a miss, which leads the caller to reload.
			final Object[] cached = (Object[]) getCacheTool().get(CACHE_NAME, FILEEXTENSION_INFOS_KEY);
			if (cached == null) {
				LOG.info("Cache miss for {}", FILEEXTENSION_INFOS_KEY);
				return null;
			} else {
				LOG.info("Cache hit for {}", FILEEXTENSION_INFOS_KEY);
			}

			return (FileExtensionInfos) cached[0];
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
		// Wrapped to match the one-element array that getFileExtensionsFromCache unwraps.
		final Object[] cached = new Object[] {
				fileExtensions
		};
		getCacheTool().put(CACHE_NAME, FILEEXTENSION_INFOS_KEY, cached);
	}

	/**
	 * Same double-checked cache-then-load pattern as getFileExtensions, sharing the same lock.
	 */
	public Map<String, LinkedHashSet<String>> getExtensionByMediaType() {
		Map<String, LinkedHashSet<String>> extensionsByMediaType = getExtensionByMediaTypeFromCache();

		if (extensionsByMediaType == null) {
			synchronized (this) {
				// Someone else may have loaded the cache meanwhile...
				extensionsByMediaType = getExtensionByMediaTypeFromCache();
				if (extensionsByMediaType == null) {
					extensionsByMediaType = loadExtensionByMediaType();
					putExtensionByMediaTypeToCache(extensionsByMediaType);
				}
			}
		}

		return extensionsByMediaType;
	}

	@SuppressWarnings("unchecked")
	private Map<String, LinkedHashSet<String>> getExtensionByMediaTypeFromCache() {
		try {
			final Object[] cached = (Object[]) getCacheTool().get(CACHE_NAME, EXTENSIONS_BY_MEDIATYPE_KEY);
			if (cached == null) {
				LOG.info("Cache miss for {}", EXTENSIONS_BY_MEDIATYPE_KEY);
				return null;
			} else {
				LOG.info("Cache hit for {}", EXTENSIONS_BY_MEDIATYPE_KEY);
			}

			return (Map<String, LinkedHashSet<String>>) cached[0];
		} catch (final Exception e) {
			LOG.warn("Error accessing cache", e);
			return null;
		}
	}

	/**
	 * Two passes: primary media types first, then aliases, so an alias equal to a primary type
	 * adds to that type's set after its own extensions. Types without extensions are skipped, and
	 * duplicate extensions merge while keeping first-seen order.
	 */
	private Map<String, LinkedHashSet<String>> loadExtensionByMediaType() {
		LOG.info("Loading file media types");
		final List<MediaTypeInfo> mediaTypes = QetcherLiferayServiceUtil.getMediaTypes();
		final Map<String, LinkedHashSet<String>> result = newHashMap(mediaTypes.size());
		for (final MediaTypeInfo mediaTypeInfo : mediaTypes) {
			final List<String> extensions = mediaTypeInfo.getExtensions();
			if (extensions == null || extensions.isEmpty()) {
				continue;
			}
			// Lowercased so getExtensions can match whatever case callers use.
			final String mediaTypeString = mediaTypeInfo.getMediaType().toString().toLowerCase();
			result.computeIfAbsent(mediaTypeString, s -> new LinkedHashSet<>()).addAll(extensions);
		}

		for (final MediaTypeInfo mediaTypeInfo : mediaTypes) {
			final List<String> extensions = mediaTypeInfo.getExtensions();
			final List<MediaType> aliases = mediaTypeInfo.getAliases();
			if (extensions == null || extensions.isEmpty() || aliases == null || aliases.isEmpty()) {
				continue;
			}
			for (final MediaType alias : aliases) {
				final String mediaTypeString = alias.toString().toLowerCase();
				result.computeIfAbsent(mediaTypeString, s -> new LinkedHashSet<>()).addAll(extensions);
			}
		}

		return result;
	}

	// Sized so that the expected number of entries fits without rehashing
	private static <K, V> HashMap<K, V> newHashMap(final int expectedSize) {
		// For 10 entries the capacity is 10 / 0.75 = 13.33, truncated to 13, plus 1, giving 14;
		// tiny inputs get at least 4.
		return new HashMap<>(Math.max((int) (expectedSize / 0.75F) + 1, 4));
	}

	/**
	 * Uses the same one-element array wrapping that getExtensionByMediaTypeFromCache expects.
	 */
	private void putExtensionByMediaTypeToCache(final Map<String, LinkedHashSet<String>> extensionByMediaType) {
		final Object[] cached = new Object[] {
				extensionByMediaType
		};
		getCacheTool().put(CACHE_NAME, EXTENSIONS_BY_MEDIATYPE_KEY, cached);
	}

	/**
	 * Looked up on every call instead of being stored in a field.
	 */
	private CacheTool getCacheTool() {
		return LiferayAbstractionFactorySupplier.getInstance().getCacheTool();
	}
}
