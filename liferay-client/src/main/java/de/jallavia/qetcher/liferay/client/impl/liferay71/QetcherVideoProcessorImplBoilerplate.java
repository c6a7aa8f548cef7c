package de.jallavia.qetcher.liferay.client.impl.liferay71;

import com.liferay.document.library.kernel.model.DLProcessorConstants;
import com.liferay.document.library.kernel.util.DLPreviewableProcessor;
import com.liferay.document.library.kernel.util.VideoProcessor;
import com.liferay.exportimport.kernel.lar.PortletDataContext;
import com.liferay.portal.kernel.repository.model.FileEntry;
import com.liferay.portal.kernel.repository.model.FileVersion;
import com.liferay.portal.kernel.util.PropsKeys;
import com.liferay.portal.kernel.util.PropsUtil;
import com.liferay.portal.kernel.xml.Element;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The document library side of the video processor: the preview containers and video MIME types
 * from the portal properties, and where the previews, one per container, and the jpg thumbnails
 * are stored, found, copied and served. QetcherVideoProcessorImpl generates them.
 */
public abstract class QetcherVideoProcessorImplBoilerplate extends DLPreviewableProcessor implements VideoProcessor {
	private static final Logger LOG = LoggerFactory.getLogger(QetcherVideoProcessorImplBoilerplate.class);

	/**
	 * Ids of the file versions whose previews are being generated.
	 */
	protected final List<Long> _fileVersionIds = new CopyOnWriteArrayList<>();

	/**
	 * The preview containers, the first being the main preview type.
	 */
	protected String[] _PREVIEW_TYPES;

	protected Set<String> liferayVideoMimeTypes;

	@Override
	public void afterPropertiesSet() {
		_PREVIEW_TYPES = PropsUtil.getArray(PropsKeys.DL_FILE_ENTRY_PREVIEW_VIDEO_CONTAINERS);
		liferayVideoMimeTypes = new HashSet<>(Arrays.asList(PropsUtil.getArray(PropsKeys.DL_FILE_ENTRY_PREVIEW_VIDEO_MIME_TYPES)));
		try {
			// Previews and thumbnails are downloaded into temp files there before they are stored.
			Files.createDirectories(Paths.get(PREVIEW_TMP_PATH));
			Files.createDirectories(Paths.get(THUMBNAIL_TMP_PATH));
		} catch (final IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	@Override
	public String getType() {
		return DLProcessorConstants.VIDEO_PROCESSOR;
	}

	@Override
	public boolean isSupported(final String mimeType) {
		return getVideoMimeTypes().contains(mimeType);
	}

	@Override
	public boolean isVideoSupported(final FileVersion fileVersion) {
		return isSupported(fileVersion);
	}

	@Override
	public boolean isVideoSupported(final String mimeType) {
		return isSupported(mimeType);
	}

	/**
	 * Liferay calls this when a file version is added or updated; previews and thumbnails are
	 * generated right away on the calling thread.
	 */
	@Override
	public void trigger(final FileVersion sourceFileVersion, final FileVersion destinationFileVersion) {
		super.trigger(sourceFileVersion, destinationFileVersion);

		if (!isSupported(destinationFileVersion)) {
			return;
		}

		_fileVersionIds.add(destinationFileVersion.getFileVersionId());
		try {
			generateVideo(sourceFileVersion, destinationFileVersion);
		} catch (final Exception e) {
			LOG.error("Error generating video previews for file version {}", destinationFileVersion.getFileVersionId(), e);
		}
	}

	@Override
	public boolean hasVideo(final FileVersion fileVersion) {
		try {
			return _hasVideo(fileVersion);
		} catch (final Exception e) {
			LOG.error("Error looking up video previews of file version {}", fileVersion.getFileVersionId(), e);
			return false;
		}
	}

	/**
	 * True once there is a preview in every container and the wanted thumbnails are there.
	 */
	protected boolean _hasVideo(final FileVersion fileVersion) throws Exception {
		return hasPreviews(fileVersion) && hasThumbnails(fileVersion);
	}

	@Override
	public InputStream getPreviewAsStream(final FileVersion fileVersion, final String type) throws Exception {
		return doGetPreviewAsStream(fileVersion, type);
	}

	@Override
	public long getPreviewFileSize(final FileVersion fileVersion, final String type) throws Exception {
		return doGetPreviewFileSize(fileVersion, type);
	}

	@Override
	public InputStream getThumbnailAsStream(final FileVersion fileVersion, final int index) throws Exception {
		return doGetThumbnailAsStream(fileVersion, index);
	}

	@Override
	public long getThumbnailFileSize(final FileVersion fileVersion, final int index) throws Exception {
		return doGetThumbnailFileSize(fileVersion, index);
	}

	@Override
	protected String[] getPreviewTypes() {
		return _PREVIEW_TYPES;
	}

	@Override
	protected String getPreviewType(final FileVersion fileVersion) {
		return _PREVIEW_TYPES[0];
	}

	@Override
	protected String getThumbnailType(final FileVersion fileVersion) {
		return THUMBNAIL_TYPE;
	}

	@Override
	protected List<Long> getFileVersionIds() {
		return _fileVersionIds;
	}

	@Override
	protected void doExportGeneratedFiles(final PortletDataContext portletDataContext, final FileEntry fileEntry,
			final Element fileEntryElement) throws Exception {
		exportThumbnails(portletDataContext, fileEntry, fileEntryElement, "video");
		for (final String previewType : _PREVIEW_TYPES) {
			exportPreview(portletDataContext, fileEntry, fileEntryElement, "video", previewType);
		}
	}

	@Override
	protected void doImportGeneratedFiles(final PortletDataContext portletDataContext, final FileEntry fileEntry,
			final FileEntry importedFileEntry, final Element fileEntryElement) throws Exception {
		importThumbnails(portletDataContext, fileEntry, importedFileEntry, fileEntryElement, "video");
		for (final String previewType : _PREVIEW_TYPES) {
			importPreview(portletDataContext, fileEntry, importedFileEntry, fileEntryElement, "video", previewType);
		}
	}
}
