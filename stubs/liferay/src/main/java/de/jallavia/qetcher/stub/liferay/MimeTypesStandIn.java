// Stands in for Liferay 7.1's own MimeTypes (behind MimeTypesUtil, and the (!(qetcher=true))
// MimeTypes the bundle falls back to), which cannot be had here: Apache Tika's detection and media
// type registry do the work.
package de.jallavia.qetcher.stub.liferay;

import com.liferay.portal.kernel.util.MimeTypes;

import java.io.File;
import java.io.InputStream;
import java.util.Collections;
import java.util.LinkedHashSet;

import org.apache.tika.Tika;
import org.apache.tika.mime.MimeType;
import org.apache.tika.mime.MimeTypeException;

/**
 * Content types come from the contents and the name together, as Tika detects them; extensions
 * have a leading dot, as in ".pdf".
 */
final class MimeTypesStandIn {
	private static final Tika TIKA = new Tika();

	private MimeTypesStandIn() {
	}

	static MimeTypes mimeTypes() {
		return Proxies.of(MimeTypes.class, "Liferay MIME types")
				.on("getContentType", args -> {
					final String name = args.length > 1 ? (String) args[1] : null;
					if (args[0] instanceof File) {
						try (InputStream in = new java.io.FileInputStream((File) args[0])) {
							return TIKA.detect(in, name != null ? name : ((File) args[0]).getName());
						}
					} else if (args[0] instanceof InputStream) {
						return TIKA.detect((InputStream) args[0], name);
					}
					return TIKA.detect((String) args[0]);
				})
				.on("getExtensionContentType", args -> TIKA.detect("file." + args[0]))
				.on("getExtensions", args -> {
					try {
						final MimeType mimeType = org.apache.tika.mime.MimeTypes.getDefaultMimeTypes().getRegisteredMimeType((String) args[0]);
						return mimeType == null ? Collections.emptySet() : new LinkedHashSet<>(mimeType.getExtensions());
					} catch (final MimeTypeException e) {
						return Collections.emptySet();
					}
				})
				.build();
	}
}
