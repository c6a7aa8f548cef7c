/*
 * Mutable holder for a list of media type infos; the list is stored and returned exactly as given,
 * without copying, and the no-argument constructor leaves it null until setMediaTypeInfos is
 * called.
 */
package de.jallavia.qetcher.client.model.v1;

import java.util.List;

public class MediaTypeInfos {
	private List<MediaTypeInfo> mediaTypeInfos;

	public MediaTypeInfos(List<MediaTypeInfo> mediaTypeInfos) {
		this.mediaTypeInfos = mediaTypeInfos;
	}

	public MediaTypeInfos() {
	}

	public List<MediaTypeInfo> getMediaTypeInfos() {
		return mediaTypeInfos;
	}

	public void setMediaTypeInfos(List<MediaTypeInfo> mediaTypeInfos) {
		this.mediaTypeInfos = mediaTypeInfos;
	}
}
