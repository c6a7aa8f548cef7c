/*
 * Bean pairing an extension string with a media type, with both fields mutable through setters.
 */
package de.jallavia.qetcher.client.model.v1;

import java.io.Serializable;

/**
 * One file extension (without leading dot) and the media type the service gives it.
 */
public class FileExtensionInfo implements Serializable {
	/**
	 * Fixed serial version for the Serializable contract.
	 */
	private static final long serialVersionUID = 1L;

	private String extension;
	private MediaType mediaType;

	public FileExtensionInfo(String extension, MediaType mediaType) {
		this.extension = extension;
		this.mediaType = mediaType;
	}

	/**
	 * Leaves extension and media type null until the setters fill them.
	 */
	public FileExtensionInfo() {
	}

	public String getExtension() {
		return extension;
	}

	public void setExtension(String extension) {
		this.extension = extension;
	}

	public MediaType getMediaType() {
		return mediaType;
	}

	public void setMediaType(MediaType mediaType) {
		this.mediaType = mediaType;
	}
}
