package de.jallavia.qetcher.liferay.client.impl.liferay71;

import com.liferay.portal.kernel.repository.model.FileVersion;
import com.liferay.portal.kernel.util.MimeTypesUtil;

import de.jallavia.qetcher.client.QetcherClientException;
import de.jallavia.qetcher.client.model.v1.MediaType;

import org.osgi.service.component.annotations.Component;

/**
 * Media types for the preview processors: of a file version to convert from, and of a preview
 * container such as mp3, ogg, mp4, ogv or jpg to convert to.
 */
@Component(service = ProcessorMediaTypes.class)
public class ProcessorMediaTypes {
	private static final String APPLICATION_OCTETSTREAM = "application/octet-stream";

	/**
	 * The file version's MIME type; without a specific one, the type of its extension.
	 */
	public MediaType getMediaType(final FileVersion fileVersion) {
		final String mimeType = fileVersion.getMimeType();
		if (mimeType == null || mimeType.isEmpty() || APPLICATION_OCTETSTREAM.equals(mimeType)) {
			return getContainerMediaType(fileVersion.getExtension());
		}
		return MediaType.valueOf(mimeType);
	}

	/**
	 * The media type of the container's file extension. A container without a specific type can't
	 * be converted to, so it fails.
	 */
	public MediaType getContainerMediaType(final String container) {
		final String mimeType = MimeTypesUtil.getExtensionContentType(container);
		if (mimeType == null || mimeType.isEmpty() || APPLICATION_OCTETSTREAM.equals(mimeType)) {
			throw new QetcherClientException("Unable to map extension to media type: " + container);
		}
		return MediaType.valueOf(mimeType);
	}
}
