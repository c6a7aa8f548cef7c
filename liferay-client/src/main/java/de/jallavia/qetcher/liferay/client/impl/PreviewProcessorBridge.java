package de.jallavia.qetcher.liferay.client.impl;

import de.jallavia.qetcher.liferay.abstraction.FileVersion;
import de.jallavia.qetcher.liferay.abstraction.LiferayException;

import java.io.File;

/**
 * Bridge to preview processing functions such as preview file handling and
 * thumbnail storage.
 */
public interface PreviewProcessorBridge {
	File getPreviewTempFile(String id, int index);

	/**
	 * Unlike the other methods, this one declares plain Exception, so any failure while storing
	 * thumbnails reaches the caller.
	 */
	void storeThumbnailImages(FileVersion fileVersion, File previewFile) throws Exception;

	String getPreviewFilePath(FileVersion fileVersion, int index);

	void addFileToStore(long companyId, String dirName, String filePath, File previewFile) throws LiferayException;
}
