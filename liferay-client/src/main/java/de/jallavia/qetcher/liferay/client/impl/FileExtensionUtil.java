/*
 * Picks an extension for a file version. It uses the first extension Liferay maps from the
 * version's MIME type, or else the version's own extension. When neither gives a non-empty value,
 * it logs a warning and returns null.
 */
package de.jallavia.qetcher.liferay.client.impl;

import com.liferay.portal.kernel.repository.model.FileVersion;
import com.liferay.portal.kernel.util.MimeTypesUtil;

import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FileExtensionUtil {
	private static final Logger LOG = LoggerFactory.getLogger(FileExtensionUtil.class);

	public static String getExtension(final FileVersion fileVersion) {
		final String mimeTypeString = fileVersion.getMimeType();
		LOG.debug("Original source file mime type: {}", mimeTypeString);
		LOG.debug("Original source file extension: {}", fileVersion.getExtension());

		final Set<String> extensions = MimeTypesUtil.getExtensions(mimeTypeString);
		final String sourceExtension;
		if (extensions != null && !extensions.isEmpty()) {
			// When the MIME type maps to several extensions, whichever one the set's iterator
			// yields first is used.
			sourceExtension = extensions.iterator().next();
		} else {
			// fallback: use the file version's own extension
			sourceExtension = fileVersion.getExtension();
		}

		if (sourceExtension == null || sourceExtension.isEmpty()) {
			LOG.warn("Could not determine source file extension for file entry {}", fileVersion.getFileEntryId());
			return null;
		} else {
			return sourceExtension;
		}
	}
}
