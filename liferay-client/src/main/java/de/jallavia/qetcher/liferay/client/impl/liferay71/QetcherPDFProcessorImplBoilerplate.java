package de.jallavia.qetcher.liferay.client.impl.liferay71;

import com.liferay.document.library.kernel.document.conversion.DocumentConversionUtil;
import com.liferay.document.library.kernel.model.DLProcessorConstants;
import com.liferay.document.library.kernel.store.DLStoreUtil;
import com.liferay.document.library.kernel.util.DLPreviewableProcessor;
import com.liferay.document.library.kernel.util.PDFProcessor;
import com.liferay.exportimport.kernel.lar.PortletDataContext;
import com.liferay.portal.kernel.repository.model.FileEntry;
import com.liferay.portal.kernel.repository.model.FileVersion;
import com.liferay.portal.kernel.util.GetterUtil;
import com.liferay.portal.kernel.util.MimeTypesUtil;
import com.liferay.portal.kernel.util.PropsKeys;
import com.liferay.portal.kernel.util.PropsUtil;
import com.liferay.portal.kernel.xml.Element;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The document library side of the PDF processor: which documents get page previews and a
 * thumbnail, and where these are stored, found, copied and served. Preview i (from 1) is page i
 * of the PDF, stored under the name i - 1, e.g. ".../0.png" for the first page.
 * QetcherPDFProcessorImpl generates them.
 */
public abstract class QetcherPDFProcessorImplBoilerplate extends DLPreviewableProcessor implements PDFProcessor {
	private static final Logger LOG = LoggerFactory.getLogger(QetcherPDFProcessorImplBoilerplate.class);

	/**
	 * Ids of the file versions whose images are being generated.
	 */
	protected final List<Long> fileVersionIds = new CopyOnWriteArrayList<>();

	@Override
	public void afterPropertiesSet() throws Exception {
		// The pages and the thumbnail are converted into temp files there before they are stored.
		Files.createDirectories(Paths.get(PREVIEW_TMP_PATH));
		Files.createDirectories(Paths.get(THUMBNAIL_TMP_PATH));
	}

	@Override
	public String getType() {
		return DLProcessorConstants.PDF_PROCESSOR;
	}

	/**
	 * PDFs, and documents that document conversion can turn into a PDF while it is enabled.
	 */
	@Override
	public boolean isSupported(final String mimeType) {
		if ("application/pdf".equals(mimeType) || "application/x-pdf".equals(mimeType)) {
			return true;
		}
		if (mimeType == null || !DocumentConversionUtil.isEnabled()) {
			return false;
		}

		final Set<String> extensions = MimeTypesUtil.getExtensions(mimeType);
		for (final String extension : extensions) {
			// Extensions come with a leading dot, conversions are looked up without it.
			final String sourceExtension = extension.startsWith(".") ? extension.substring(1) : extension;
			for (final String conversion : DocumentConversionUtil.getConversions(sourceExtension)) {
				if ("pdf".equals(conversion)) {
					return true;
				}
			}
		}
		return false;
	}

	@Override
	public boolean isDocumentSupported(final FileVersion fileVersion) {
		return isSupported(fileVersion);
	}

	@Override
	public boolean isDocumentSupported(final String mimeType) {
		return isSupported(mimeType);
	}

	/**
	 * Liferay calls this when a file version is added or updated; the images are generated right
	 * away on the calling thread.
	 */
	@Override
	public void trigger(final FileVersion sourceFileVersion, final FileVersion destinationFileVersion) {
		super.trigger(sourceFileVersion, destinationFileVersion);

		if (!isSupported(destinationFileVersion)) {
			return;
		}

		fileVersionIds.add(destinationFileVersion.getFileVersionId());
		try {
			generateImages(sourceFileVersion, destinationFileVersion);
		} catch (final Exception e) {
			LOG.error("Error generating images for file version {}", destinationFileVersion.getFileVersionId(), e);
		}
	}

	@Override
	public boolean hasImages(final FileVersion fileVersion) {
		try {
			return _hasImages(fileVersion);
		} catch (final Exception e) {
			LOG.error("Error looking up images of file version {}", fileVersion.getFileVersionId(), e);
			return false;
		}
	}

	/**
	 * True once the wanted previews and thumbnails are there.
	 */
	protected boolean _hasImages(final FileVersion fileVersion) throws Exception {
		return !_isGeneratePreview(fileVersion) && hasThumbnails(fileVersion);
	}

	/**
	 * Previews are wanted (dl.file.entry.preview.enabled, on when unset) and the first page is not
	 * stored yet.
	 */
	protected boolean _isGeneratePreview(final FileVersion fileVersion) throws Exception {
		return GetterUtil.getBoolean(PropsUtil.get(PropsKeys.DL_FILE_ENTRY_PREVIEW_ENABLED), true)
				&& !DLStoreUtil.hasFile(fileVersion.getCompanyId(), REPOSITORY_ID, getPreviewFilePath(fileVersion, 1));
	}

	/**
	 * Thumbnails are wanted (dl.file.entry.thumbnail.enabled) and the default one is not stored
	 * yet.
	 */
	protected boolean _isGenerateThumbnail(final FileVersion fileVersion) throws Exception {
		return isThumbnailEnabled(THUMBNAIL_INDEX_DEFAULT) && !hasThumbnail(fileVersion, THUMBNAIL_INDEX_DEFAULT);
	}

	/**
	 * The resolution the pages are rendered at (dl.file.entry.preview.document.dpi).
	 */
	protected int getPreviewDocumentDpi() {
		return GetterUtil.getInteger(PropsUtil.get(PropsKeys.DL_FILE_ENTRY_PREVIEW_DOCUMENT_DPI));
	}

	@Override
	public InputStream getPreviewAsStream(final FileVersion fileVersion, final int index) throws Exception {
		return doGetPreviewAsStream(fileVersion, index, PREVIEW_TYPE);
	}

	@Override
	public int getPreviewFileCount(final FileVersion fileVersion) {
		try {
			return doGetPreviewFileCount(fileVersion);
		} catch (final Exception e) {
			LOG.error("Error counting previews of file version {}", fileVersion.getFileVersionId(), e);
			return 0;
		}
	}

	@Override
	public long getPreviewFileSize(final FileVersion fileVersion, final int index) throws Exception {
		return doGetPreviewFileSize(fileVersion, index);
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
	protected String getPreviewType(final FileVersion fileVersion) {
		return PREVIEW_TYPE;
	}

	@Override
	protected String getThumbnailType(final FileVersion fileVersion) {
		return THUMBNAIL_TYPE;
	}

	@Override
	protected List<Long> getFileVersionIds() {
		return fileVersionIds;
	}

	@Override
	protected void doExportGeneratedFiles(final PortletDataContext portletDataContext, final FileEntry fileEntry,
			final Element fileEntryElement) throws Exception {
		exportThumbnails(portletDataContext, fileEntry, fileEntryElement, "pdf");

		final int previewFileCount = getPreviewFileCount(fileEntry.getFileVersion());
		for (int i = 1; i <= previewFileCount; i++) {
			exportPreview(portletDataContext, fileEntry, fileEntryElement, "pdf", PREVIEW_TYPE, i);
		}
	}

	@Override
	protected void doImportGeneratedFiles(final PortletDataContext portletDataContext, final FileEntry fileEntry,
			final FileEntry importedFileEntry, final Element fileEntryElement) throws Exception {
		importThumbnails(portletDataContext, fileEntry, importedFileEntry, fileEntryElement, "pdf");

		final int previewFileCount = getPreviewFileCount(fileEntry.getFileVersion());
		for (int i = 1; i <= previewFileCount; i++) {
			importPreview(portletDataContext, fileEntry, importedFileEntry, fileEntryElement, "pdf", PREVIEW_TYPE, i);
		}
	}
}
