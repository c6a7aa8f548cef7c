/*
 * Generates preview and thumbnail images for document versions by having the Qetcher service
 * render PDF pages to PNG. A source version, when given, is copied instead; a destination that
 * already has images is skipped. PDFs are read directly; other types are first converted to PDF
 * when platform document conversion is enabled, and a failed conversion means no images. Pages are
 * written to numbered temp files, then moved into the store, each temp file being deleted after
 * its store attempt. The destination's id is always removed from fileVersionIds when the public
 * generateImages returns or throws.
 */
package de.jallavia.qetcher.liferay.client.impl.liferay71;

import com.liferay.document.library.kernel.document.conversion.DocumentConversionUtil;
import com.liferay.document.library.kernel.exception.NoSuchFileEntryException;
import com.liferay.document.library.kernel.util.DLUtil;
import com.liferay.document.library.kernel.util.PDFProcessor;
import com.liferay.portal.kernel.exception.PortalException;
import com.liferay.portal.kernel.repository.model.FileVersion;
import com.liferay.portal.kernel.util.FileUtil;

import de.jallavia.qetcher.client.model.v1.MediaType;
import de.jallavia.qetcher.client.model.v1.MediaTypes;
import de.jallavia.qetcher.liferay.client.QetcherService;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.file.Path;
import java.util.List;
import java.util.Objects;
import java.util.function.Function;

import org.osgi.service.component.annotations.Activate;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Reference;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component(
		immediate = true,
		property = {
				"qetcher:Boolean=true",
				"service.ranking:Integer=1000"
		}
)
public class QetcherPDFProcessorImpl extends QetcherPDFProcessorImplBoilerplate implements PDFProcessor {
	private static final Logger LOG = LoggerFactory.getLogger(QetcherPDFProcessorImpl.class);

	private QetcherService qetcherService;

	@Reference
	public void setQetcherService(final QetcherService qetcherService) {
		this.qetcherService = qetcherService;
	}

	// @Activate makes OSGi run the parent's initialisation when the component starts.
	@Override
	@Activate
	public void afterPropertiesSet() throws Exception {
		super.afterPropertiesSet();
	}

	public void generateImages(final FileVersion sourceFileVersion, final FileVersion destinationFileVersion) throws Exception {
		try {
			if (sourceFileVersion != null) {
				copy(sourceFileVersion, destinationFileVersion);
				return;
			}

			if (_hasImages(destinationFileVersion)) {
				return;
			}

			// Check if we need to try to generate a PDF first
			final String extension = destinationFileVersion.getExtension();
			// The match is case-sensitive, so only a lowercase "pdf" extension skips conversion.
			if (extension.equals("pdf")) {
				try (InputStream inputStream = destinationFileVersion.getContentStream(false)) {
					generateImages(destinationFileVersion, inputStream);
				}
			} else if (DocumentConversionUtil.isEnabled()) {
				final String tempFileId = DLUtil.getTempFileId(destinationFileVersion.getFileEntryId(),
						destinationFileVersion.getVersion());

				// For a working copy ("PWC") or a pending version, any PDF already at the
				// conversion path is deleted before converting.
				if (Objects.equals("PWC", destinationFileVersion.getVersion()) ||
						destinationFileVersion.isPending()) {

					final File file = new File(DocumentConversionUtil.getFilePath(tempFileId, "pdf"));
					FileUtil.delete(file);
				}

				File pdfFile;
				try (InputStream inputStream = destinationFileVersion.getContentStream(false)) {
					pdfFile = DocumentConversionUtil.convert(tempFileId, inputStream, extension, "pdf");
				} catch (final Exception e) {
					LOG.info("Conversion from {} to {} failed. Not generating images.", extension, "pdf");
					pdfFile = null;
				}

				if (pdfFile != null) {
					try (FileInputStream fileInputStream = new FileInputStream(pdfFile)) {
						generateImages(destinationFileVersion, fileInputStream);
					}
				}
			}
		} catch (final NoSuchFileEntryException nsfee) {
			if (LOG.isDebugEnabled()) {
				LOG.debug("File not found", nsfee);
			}
		} finally {
			fileVersionIds.remove(destinationFileVersion.getFileVersionId());
		}
	}

	// Pages are requested as PNG at the preview DPI. With previews on, page index idx goes to temp
	// file idx + 2, which addPreviewFilesToStore reads back under the same numbering, and the
	// thumbnail reuses the first page instead of a second conversion. With only thumbnails on, the
	// "pages" parameter of 1 limits rendering to the first page.
	private void generateImages(final FileVersion fileVersion, final InputStream pdfInputStream) throws Exception {
		final MediaType fromMediaType = MediaTypes.PDF;
		final MediaType toMediaType = MediaTypes.PNG.withParameter("resolution", String.valueOf(getPreviewDocumentDpi()));

		final String tempFileId = getTempFileId(fileVersion);
		// Tags the Qetcher request with the temp file id.
		final String referrer = "liferay-pdfprocessor-id=" + tempFileId;
		if (_isGeneratePreview(fileVersion)) {
			final Function<Integer, Path> targetFileSupplier = idx -> getPreviewTempFile(tempFileId, idx + 2).toPath();

			final List<Path> previewFiles = qetcherService.convertToFiles(pdfInputStream, targetFileSupplier, fromMediaType, toMediaType, referrer);

			if (_isGenerateThumbnail(fileVersion) && !previewFiles.isEmpty()) {
				storeThumbnailImages(fileVersion, previewFiles.get(0).toFile());
			}

			addPreviewFilesToStore(fileVersion, tempFileId);
		} else if (_isGenerateThumbnail(fileVersion)) {
			final MediaType thumbnailToMediaType = toMediaType.withParameter("pages", "1");

			final Path targetFile = getThumbnailTempFile(tempFileId).toPath();

			qetcherService.convertToFile(pdfInputStream, targetFile, fromMediaType, thumbnailToMediaType, referrer);

			addThumbnailToStore(fileVersion, tempFileId);
		}
	}

	// The temp file is deleted even when storing the thumbnail throws.
	private void addThumbnailToStore(final FileVersion fileVersion, final String tempFileId) throws Exception {
		final File thumbnailTempFile = getThumbnailTempFile(tempFileId);
		try {
			storeThumbnailImages(fileVersion, thumbnailTempFile);
		} finally {
			FileUtil.delete(thumbnailTempFile);
		}
	}

	private String getTempFileId(final FileVersion fileVersion) {
		return DLUtil.getTempFileId(fileVersion.getFileEntryId(),
				fileVersion.getVersion());
	}

	// Temp file i + 2 is stored as preview page i + 1, e.g. temp file 2 becomes page 1; each temp
	// file is deleted after its attempt, and an exception stops the loop.
	private void addPreviewFilesToStore(final FileVersion fileVersion, final String tempFileId) throws PortalException {
		final int total = getPreviewTempFileCount(fileVersion);

		for (int i = 0; i < total; i++) {
			final File previewTempFile = getPreviewTempFile(tempFileId, i + 2);

			try {
				final String previewFilePath = getPreviewFilePath(fileVersion, i + 1);
				LOG.debug("Adding preview file to store: idx {}, file {}", i, previewFilePath);

				addFileToStore(
						fileVersion.getCompanyId(), PREVIEW_PATH,
						previewFilePath, previewTempFile);
			} finally {
				FileUtil.delete(previewTempFile);
			}
		}
	}

}
