/*
 * Exposes document library access: a preview path, file contents by URI, and temp file ids for
 * file versions wrapped by wrapLiferayFileVersion.
 */
package de.jallavia.qetcher.liferay.abstraction;

import java.net.URI;

public interface DLTool {
	String getPreviewPath();

	DocumentLibraryFileContents getDocumentLibraryFileContents(URI uri);

	String getTempFileId(FileVersion fileVersion);

	FileVersion wrapLiferayFileVersion(Object fileVersion);
}
