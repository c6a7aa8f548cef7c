package de.jallavia.qetcher.client.model.v1;

import java.util.List;

/**
 * A media type the service knows, with its file extensions (without leading dot) and the other
 * names it is known by.
 */
public class MediaTypeInfo {
	private MediaType mediaType;
	private List<String> extensions;
	private List<MediaType> aliases;

	public MediaTypeInfo(MediaType mediaType, List<String> extensions, List<MediaType> aliases) {
		this.mediaType = mediaType;
		this.extensions = extensions;
		this.aliases = aliases;
	}

	public MediaTypeInfo() {
	}

	public MediaType getMediaType() {
		return mediaType;
	}

	public void setMediaType(MediaType mediaType) {
		this.mediaType = mediaType;
	}

	public List<String> getExtensions() {
		return extensions;
	}

	public void setExtensions(List<String> extensions) {
		this.extensions = extensions;
	}

	public List<MediaType> getAliases() {
		return aliases;
	}

	public void setAliases(List<MediaType> aliases) {
		this.aliases = aliases;
	}
}
