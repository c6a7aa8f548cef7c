// Replaces part of the Qetcher conversion service, which cannot be had here.
package de.jallavia.qetcher.stub.server;

import de.jallavia.qetcher.client.model.v1.FileExtensionInfo;
import de.jallavia.qetcher.client.model.v1.MediaType;
import de.jallavia.qetcher.client.model.v1.MediaTypeInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import org.apache.tika.mime.MediaTypeRegistry;
import org.apache.tika.mime.MimeType;
import org.apache.tika.mime.MimeTypeException;
import org.apache.tika.mime.MimeTypes;

/**
 * The media types the server knows, with their file extensions (without leading dot) and aliases,
 * taken from Tika's registry.
 */
final class TikaMediaTypes {
	private final MimeTypes mimeTypes = MimeTypes.getDefaultMimeTypes();
	private final MediaTypeRegistry registry = mimeTypes.getMediaTypeRegistry();
	private final List<MediaTypeInfo> mediaTypeInfos;

	TikaMediaTypes() {
		mediaTypeInfos = Collections.unmodifiableList(registry.getTypes().stream()
				.map(type -> toInfo(getMimeType(type.toString())))
				.collect(Collectors.toList()));
	}

	List<MediaTypeInfo> getMediaTypeInfos() {
		return mediaTypeInfos;
	}

	List<FileExtensionInfo> getFileExtensionInfos() {
		final List<FileExtensionInfo> entries = new ArrayList<>();
		for (final MediaTypeInfo info : mediaTypeInfos) {
			for (final String extension : info.getExtensions()) {
				entries.add(new FileExtensionInfo(extension, info.getMediaType()));
			}
		}
		return entries;
	}

	/**
	 * Empty when the name's extension is unknown, i.e. Tika falls back to application/octet-stream
	 * for a name that has none of its extensions.
	 */
	Optional<MediaTypeInfo> getMediaTypeInfoForFileName(final String fileName) {
		final MimeType mimeType = mimeTypes.getMimeType(fileName);
		final boolean octetStreamExtension = mimeType.getExtensions().stream().anyMatch(fileName::endsWith);
		if (MimeTypes.OCTET_STREAM.equals(mimeType.getName()) && !octetStreamExtension) {
			return Optional.empty();
		}
		return Optional.of(toInfo(mimeType));
	}

	/**
	 * The name Tika gives the type, e.g. "audio/vnd.wave" for "audio/x-wav"; wildcards and unknown
	 * types are returned as they are.
	 */
	MediaType normalize(final MediaType mediaType) {
		final MimeType mimeType = getMimeType(mediaType.getFullType());
		return mimeType == null ? new MediaType(mediaType.getType(), mediaType.getSubtype()) : MediaType.valueOf(mimeType.getName());
	}

	/**
	 * The first file extension of the type with its leading dot, or "" when it has none.
	 */
	String getExtension(final MediaType mediaType) {
		final MimeType mimeType = getMimeType(mediaType.getFullType());
		return mimeType == null ? "" : mimeType.getExtension();
	}

	private MimeType getMimeType(final String name) {
		try {
			return mimeTypes.getRegisteredMimeType(name);
		} catch (final MimeTypeException e) {
			return null;
		}
	}

	private MediaTypeInfo toInfo(final MimeType mimeType) {
		final List<String> extensions = mimeType.getExtensions().stream()
				.map(extension -> extension.substring(1))
				.collect(Collectors.toList());
		final List<MediaType> aliases = registry.getAliases(mimeType.getType()).stream()
				.map(alias -> MediaType.valueOf(alias.toString()))
				.collect(Collectors.toList());
		return new MediaTypeInfo(MediaType.valueOf(mimeType.getName()), extensions, aliases);
	}
}
