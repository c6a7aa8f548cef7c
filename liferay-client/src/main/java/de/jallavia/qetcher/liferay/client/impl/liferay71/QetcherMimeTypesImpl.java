/*
 * Replaces the platform's MIME type lookup with one that asks the Qetcher service first and falls
 * back to another MimeTypes service. For a file or stream, the type comes from Qetcher's extension
 * table by name, then from the delegate reading the content, then from the name again via Qetcher
 * and finally the delegate. Two tables are each fetched from the Qetcher client with a short
 * timeout and kept in a shared cache: media type by extension, and extensions by media type. Both
 * are loaded lazily under a lock on this instance, and any cache read error counts as a miss and
 * leads to a reload.
 */
package de.jallavia.qetcher.liferay.client.impl.liferay71;

import com.liferay.portal.kernel.util.MimeTypes;

import de.jallavia.micro.annotations.Nullable;
import de.jallavia.qetcher.client.model.v1.FileExtensionInfos;
import de.jallavia.qetcher.client.model.v1.MediaType;
import de.jallavia.qetcher.client.model.v1.MediaTypeInfo;
import de.jallavia.qetcher.liferay.abstraction.CacheTool;
import de.jallavia.qetcher.liferay.client.QetcherClientService;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.io.FilenameUtils;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Reference;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The qetcher=true property lets the delegate reference below exclude this component, and the
 * ranking of 1000 makes it preferred over lower-ranked MimeTypes services.
 */
@Component(
		immediate = true,
		property = {
				"qetcher:Boolean=true",
				"service.ranking:Integer=1000"
		}
)
public class QetcherMimeTypesImpl implements MimeTypes {

	// The delegate's answer of this generic type counts as no answer, so the name-based steps
	// still get a chance.
	private static final String APPLICATION_OCTETSTREAM = "application/octet-stream";
	private static final String CACHE_NAME = "de.jallavia.qetcher.liferay.MimeTypesCache";
	private static final String FILEEXTENSION_INFOS_KEY = "mediaTypesByExtension";
	private static final String EXTENSIONS_BY_MEDIATYPE_KEY = "extensionsByMediaType";
	// Has no dot, so the delegate is given no extension and must decide from the content.
	private static final String UNUSABLEFILENAME = "unusablefilename";
	// Constant true, so the Qetcher name lookup always runs.
	private static final boolean PREFER_QETCHER_FILENAME_MEDIA_TYPE = true;

	private static final Logger LOG = LoggerFactory.getLogger(QetcherMimeTypesImpl.class);

	private QetcherClientService qetcherClientService;
	private QetcherTimeoutGet timeoutGet;
	private CacheTool cacheTool;

	// The target filter excludes services with qetcher=true, so this never binds to itself; every
	// fallback goes here.
	private MimeTypes liferayMimeTypes;

	@Reference
	public void setQetcherClientService(final QetcherClientService qetcherClientService) {
		this.qetcherClientService = qetcherClientService;
	}

	@Reference
	public void setTimeoutGet(final QetcherTimeoutGet timeoutGet) {
		this.timeoutGet = timeoutGet;
	}

	@Reference
	public void setCacheTool(final CacheTool cacheTool) {
		this.cacheTool = cacheTool;
	}

	@Reference(target = "(!(qetcher=true))")
	public void setLiferayMimeTypes(final MimeTypes liferayMimeTypes) {
		this.liferayMimeTypes = liferayMimeTypes;
	}

	// A null file throws on file.getName(), unlike the two-argument variant. Qetcher's name lookup
	// runs twice when content sniffing fails, once here and once inside getFilenameContentType.
	public String getContentType(final File file) {
		Optional<String> contentType = getQetcherFilenameContentType(file.getName());
		if (contentType.isPresent()) {
			return contentType.get();
		}

		return getFileContentType(file).orElseGet(() -> getFilenameContentType(file.getName()));
	}

	@Override
	public String getContentType(final File file, final String fileName) {
		// fileName wins over file.getName(), also for the last name lookup. If both are null, the
		// Qetcher name step is skipped, and the null name reaches getFilenameContentType, which
		// hands it to the delegate.
		if (file != null || fileName != null) {
			String actualFileName = fileName;
			if (actualFileName == null) {
				actualFileName = file.getName();
			}

			final Optional<String> contentType = getQetcherFilenameContentType(actualFileName);
			if (contentType.isPresent()) {
				return contentType.get();
			}
		}

		// Picks fileName when it is set or when there is no file, otherwise the file's own name.
		return getFileContentType(file).orElseGet(() -> getFilenameContentType(fileName != null || file == null ? fileName : file.getName()));
	}

	@Override
	public String getContentType(final InputStream inputStream, final String fileName) {
		if (fileName != null) {
			final Optional<String> contentType = getQetcherFilenameContentType(fileName);
			if (contentType.isPresent()) {
				return contentType.get();
			}
		}

		// With a null fileName the last step passes null straight to the delegate.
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

	// Only existing files are sniffed; a null, empty or octet-stream answer becomes empty so
	// callers fall through to the name.
	protected Optional<String> getFileContentType(@Nullable final File file) {
		if (file != null && file.exists()) {
			final String contentType = liferayMimeTypes.getContentType(file, UNUSABLEFILENAME);
			if (contentType == null || contentType.isEmpty() || APPLICATION_OCTETSTREAM.equals(contentType)) {
				return Optional.empty();
			}
			LOG.info("Have content type by file contents for file name {}: {}", file.getName(), contentType);
			return Optional.of(contentType);
		}

		return Optional.empty();
	}

	protected Optional<String> getInputStreamContentType(@Nullable final InputStream in) {
		if (in == null) {
			return Optional.empty();
		}

		final String contentType = liferayMimeTypes.getContentType(in, UNUSABLEFILENAME);
		if (contentType == null || contentType.isEmpty() || APPLICATION_OCTETSTREAM.equals(contentType)) {
			return Optional.empty();
		}
		LOG.debug("Have content type by input stream contents: {}", contentType);
		return Optional.of(contentType);
	}

	@Override
	public String getExtensionContentType(@Nullable final String extension) {
		if (extension == null || extension.isEmpty()) {
			return liferayMimeTypes.getExtensionContentType(extension);
		}

		final FileExtensionInfos fileExtensions = getFileExtensions();
		return fileExtensions.getMediaType(extension)
				.map(mediaType -> {
					LOG.debug("Using media type from Qetcher for extension '{}': '{}'", extension, mediaType);
					return mediaType;
				})
				.map(MediaType::getFullType)
				.orElseGet(() -> liferayMimeTypes.getExtensionContentType(extension));
	}

	// Null or empty names go straight to the delegate because getQetcherFilenameContentType
	// rejects null.
	private String getFilenameContentType(@Nullable final String filename) {
		if (filename == null || filename.isEmpty()) {
			return liferayMimeTypes.getContentType(filename);
		}
		return getQetcherFilenameContentType(filename).orElseGet(() -> liferayMimeTypes.getContentType(filename));
	}

	// Tries candidates from the longest to the shortest and returns the first Qetcher knows, so
	// for "archive.tar.gz" "tar.gz" wins over "gz" when both are listed.
	private Optional<String> getQetcherFilenameContentType(final String filename) {
		Objects.requireNonNull(filename);

		if (PREFER_QETCHER_FILENAME_MEDIA_TYPE) {
			final FileExtensionInfos fileExtensions = getFileExtensions();
			final List<String> extensions = getFilenameExtensions(filename);
			for (final String extension : extensions) {
				final Optional<MediaType> mediaType = fileExtensions.getMediaType(extension);
				if (mediaType.isPresent()) {
					LOG.debug("Using media type from Qetcher for filename '{}': '{}'", filename, mediaType.get());
					return Optional.of(mediaType.get().getFullType());
				}
			}
		}
		return Optional.empty();
	}

	// Works on the last path segment only and returns every suffix after a dot, longest first.
	// Example: "dir/archive.tar.gz" gives "tar.gz" (dot at 7), then "gz" (dot at 11), then stops
	// when no dot remains. For "a..b" the suffix ".b" is dropped and only "b" is kept. A trailing
	// dot adds no entry of its own, and a name without a dot gives an empty list.
	protected List<String> getFilenameExtensions(final String filename) {
		Objects.requireNonNull(filename);

		final String simpleName = FilenameUtils.getName(filename);

		final List<String> extensions = new ArrayList<>(2);
		int idx;
		int startIdx = 0;
		while (simpleName.length() > startIdx && (idx = simpleName.indexOf('.', startIdx)) != -1 && simpleName.length() > idx + 1) {
			final String extension = simpleName.substring(idx + 1);
			if (extension.length() > 0 && !extension.startsWith(".")) { // skip extensions produced by consecutive dots
				extensions.add(extension);
			}
			startIdx = idx + 1;
		}

		return extensions;
	}

	// Keys were lowercased when the map was built, hence the lowercase lookup; the returned
	// extensions carry a leading dot. A null contentType throws. Types that Qetcher lists without
	// extensions are not keys and go to the delegate.
	@Override
	public Set<String> getExtensions(final String contentType) {
		final LinkedHashSet<String> extensions = getExtensionsByMediaType()
				.get(contentType.toLowerCase());
		if (extensions != null) {
			return extensions;
		}

		return liferayMimeTypes.getExtensions(contentType);
	}

	// The second cache read inside the lock keeps concurrent callers on this instance from each
	// loading from Qetcher. The same monitor guards getExtensionsByMediaType, so the two loads
	// never overlap.
	public FileExtensionInfos getFileExtensions() {
		FileExtensionInfos fileExtensions = getFileExtensionsFromCache();
		if (fileExtensions == null) {
			synchronized (this) {
				fileExtensions = getFileExtensionsFromCache();
				if (fileExtensions == null) {
					fileExtensions = loadFileExtensions();
					putFileExtensionsToCache(fileExtensions);
				}
			}
		}
		return fileExtensions;
	}

	// Values are stored wrapped in a one-element array; any exception, a bad cast included, is
	// logged and treated as a miss.
	private FileExtensionInfos getFileExtensionsFromCache() {
		try {
			final Object[] cachedValues = (Object[]) cacheTool.get(CACHE_NAME, FILEEXTENSION_INFOS_KEY);
			if (cachedValues == null) {
				LOG.debug("Cache miss for {}", FILEEXTENSION_INFOS_KEY);
				return null;
			}
			LOG.debug("Cache hit for {}", FILEEXTENSION_INFOS_KEY);
			return (FileExtensionInfos) cachedValues[0];
		} catch (final Exception e) {
			LOG.warn("Error accessing cache", e);
			return null;
		}
	}

	// Does no caching itself; getFileExtensions stores the result.
	private FileExtensionInfos loadFileExtensions() {
		LOG.info("Loading file extensions");
		return timeoutGet.getWithShortTimeout(qetcherClientService.client().getFileExtensions());
	}

	private void putFileExtensionsToCache(final FileExtensionInfos fileExtensions) {
		final Object[] cachedValues = { fileExtensions };
		cacheTool.put(CACHE_NAME, FILEEXTENSION_INFOS_KEY, cachedValues);
	}

	private Map<String, LinkedHashSet<String>> getExtensionsByMediaType() {
		Map<String, LinkedHashSet<String>> extensionsByMediaType = getExtensionsByMediaTypeFromCache();
		if (extensionsByMediaType == null) {
			synchronized (this) {
				extensionsByMediaType = getExtensionsByMediaTypeFromCache();
				if (extensionsByMediaType == null) {
					extensionsByMediaType = loadExtensionsByMediaType();
					putExtensionsByMediaTypeToCache(extensionsByMediaType);
				}
			}
		}
		return extensionsByMediaType;
	}

	private Map<String, LinkedHashSet<String>> getExtensionsByMediaTypeFromCache() {
		try {
			final Object[] cachedValues = (Object[]) cacheTool.get(CACHE_NAME, EXTENSIONS_BY_MEDIATYPE_KEY);
			if (cachedValues == null) {
				LOG.debug("Cache miss for {}", EXTENSIONS_BY_MEDIATYPE_KEY);
				return null;
			}
			LOG.debug("Cache hit for {}", EXTENSIONS_BY_MEDIATYPE_KEY);
			return (Map<String, LinkedHashSet<String>>)cachedValues[0];
		} catch (final Exception e) {
			LOG.warn("Error accessing cache", e);
			return null;
		}
	}

	private Map<String, LinkedHashSet<String>> loadExtensionsByMediaType() {
		LOG.info("Loading media type infos");
		final List<MediaTypeInfo> mediaTypes = timeoutGet.getWithShortTimeout(qetcherClientService.client().getMediaTypes());
		return toExtensionsByMediaType(mediaTypes);
	}

	// Two passes: first each info's own media type, then its aliases, so when a type is both a
	// primary type and an alias its own extensions come first in the ordered set. Example:
	// image/jpeg with [jpg, jpeg] and alias image/pjpeg maps both keys to {.jpg, .jpeg}. Infos
	// without extensions add nothing, not even for their aliases, and duplicate extensions
	// collapse in the set.
	protected Map<String, LinkedHashSet<String>> toExtensionsByMediaType(final List<MediaTypeInfo> mediaTypes) {
		final Map<String, LinkedHashSet<String>> result = newHashMap(mediaTypes.size());
		for (final MediaTypeInfo mediaTypeInfo : mediaTypes) {
			final List<String> extensions = mediaTypeInfo.getExtensions();
			if (extensions != null && !extensions.isEmpty()) {
				final List<String> extensionsWithLeadingDot = addLeadingDot(extensions);
				final String mediaTypeString = mediaTypeInfo.getMediaType().getFullType().toLowerCase();
				result
						.computeIfAbsent(mediaTypeString, s -> new LinkedHashSet<>())
						.addAll(extensionsWithLeadingDot);
			}
		}

		for (final MediaTypeInfo mediaTypeInfo : mediaTypes) {
			final List<String> extensions = mediaTypeInfo.getExtensions();
			final List<MediaType> aliases = mediaTypeInfo.getAliases();
			if (extensions != null && !extensions.isEmpty() &&
					aliases != null && !aliases.isEmpty()) {
				final List<String> extensionsWithLeadingDot = addLeadingDot(extensions);
				for (final MediaType alias : aliases) {
					final String mediaTypeString = alias.getFullType().toLowerCase();
					result
							.computeIfAbsent(mediaTypeString, s -> new LinkedHashSet<>())
							.addAll(extensionsWithLeadingDot);
				}
			}
		}
		return result;
	}

	private List<String> addLeadingDot(final List<String> extensions) {
		return extensions.stream()
				.map(extension -> "." + extension)
				.collect(Collectors.toList());
	}

	// Sizes the table so expectedSize entries fit under the default 0.75 load factor, with at
	// least 4. Example: 30 gives 30 / 0.75 + 1 = 41. Aliases can push the real count above
	// mediaTypes.size().
	private static <K, V> HashMap<K, V> newHashMap(final int expectedSize) {
		return new HashMap<>(Math.max((int)(expectedSize / .75F) + 1, 4));
	}


	private void putExtensionsByMediaTypeToCache(final Map<String, LinkedHashSet<String>> extensionsByMediaType) {
		final Object[] cachedValues = { extensionsByMediaType };
		cacheTool.put(CACHE_NAME, EXTENSIONS_BY_MEDIATYPE_KEY, cachedValues);
	}
}
