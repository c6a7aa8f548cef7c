package de.jallavia.qetcher.liferay.client.impl.liferay71;

import com.liferay.document.library.kernel.model.DLProcessorConstants;
import com.liferay.document.library.kernel.util.AudioProcessor;
import com.liferay.document.library.kernel.util.DLPreviewableProcessor;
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
 * The document library side of the audio processor: the preview containers and audio MIME types
 * from the portal properties, and where the previews, one per container, are stored, found,
 * copied and served. QetcherAudioProcessorImpl generates them.
 */
public abstract class QetcherAudioProcessorImplBoilerplate extends DLPreviewableProcessor implements AudioProcessor {
	private static final Logger LOG = LoggerFactory.getLogger(QetcherAudioProcessorImplBoilerplate.class);

	/**
	 * Ids of the file versions whose previews are being generated.
	 */
	protected final List<Long> _fileVersionIds = new CopyOnWriteArrayList<>();

	/**
	 * The preview containers, the first being the main preview type.
	 */
	protected String[] _PREVIEW_TYPES;

	protected Set<String> liferayAudioMimeTypes;

	@Override
	public void afterPropertiesSet() {
		_PREVIEW_TYPES = PropsUtil.getArray(PropsKeys.DL_FILE_ENTRY_PREVIEW_AUDIO_CONTAINERS);
		liferayAudioMimeTypes = new HashSet<>(Arrays.asList(PropsUtil.getArray(PropsKeys.DL_FILE_ENTRY_PREVIEW_AUDIO_MIME_TYPES)));
		try {
			// The previews are converted into temp files there before they are stored.
			Files.createDirectories(Paths.get(PREVIEW_TMP_PATH));
		} catch (final IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	@Override
	public String getType() {
		return DLProcessorConstants.AUDIO_PROCESSOR;
	}

	/**
	 * Liferay calls this when a file version is added or updated; the previews are generated right
	 * away on the calling thread.
	 */
	@Override
	public void trigger(final FileVersion sourceFileVersion, final FileVersion destinationFileVersion) {
		super.trigger(sourceFileVersion, destinationFileVersion);

		if (!isSupported(destinationFileVersion)) {
			return;
		}

		_fileVersionIds.add(destinationFileVersion.getFileVersionId());
		try {
			generateAudio(sourceFileVersion, destinationFileVersion);
		} catch (final Exception e) {
			LOG.error("Error generating audio previews for file version {}", destinationFileVersion.getFileVersionId(), e);
		}
	}

	@Override
	public boolean hasAudio(final FileVersion fileVersion) {
		try {
			return _hasAudio(fileVersion);
		} catch (final Exception e) {
			LOG.error("Error looking up audio previews of file version {}", fileVersion.getFileVersionId(), e);
			return false;
		}
	}

	/**
	 * True once there is a preview in every container.
	 */
	protected boolean _hasAudio(final FileVersion fileVersion) throws Exception {
		return hasPreviews(fileVersion);
	}

	@Override
	public boolean isAudioSupported(final FileVersion fileVersion) {
		return isSupported(fileVersion);
	}

	@Override
	public boolean isAudioSupported(final String mimeType) {
		return isSupported(mimeType);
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
	protected String[] getPreviewTypes() {
		return _PREVIEW_TYPES;
	}

	@Override
	protected String getPreviewType(final FileVersion fileVersion) {
		return _PREVIEW_TYPES[0];
	}

	/**
	 * Audio has no thumbnails.
	 */
	@Override
	protected String getThumbnailType(final FileVersion fileVersion) {
		return null;
	}

	@Override
	protected List<Long> getFileVersionIds() {
		return _fileVersionIds;
	}

	@Override
	protected void doExportGeneratedFiles(final PortletDataContext portletDataContext, final FileEntry fileEntry,
			final Element fileEntryElement) throws Exception {
		for (final String previewType : _PREVIEW_TYPES) {
			exportPreview(portletDataContext, fileEntry, fileEntryElement, "audio", previewType);
		}
	}

	@Override
	protected void doImportGeneratedFiles(final PortletDataContext portletDataContext, final FileEntry fileEntry,
			final FileEntry importedFileEntry, final Element fileEntryElement) throws Exception {
		for (final String previewType : _PREVIEW_TYPES) {
			importPreview(portletDataContext, fileEntry, importedFileEntry, fileEntryElement, "audio", previewType);
		}
	}
}
