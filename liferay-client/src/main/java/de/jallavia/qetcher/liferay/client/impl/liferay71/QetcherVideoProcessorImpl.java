/*
 * Produces video previews and a thumbnail for a document-library file version by sending its
 * content to the Qetcher conversion service. generateVideo either hands an existing source version
 * to copy, or uploads the content once, creates one conversion job per preview type and one for
 * the thumbnail, downloads each result to a temp file and stores it, then waits for all of them.
 * Whatever the outcome, the finally block starts deleting the created jobs and then the uploaded
 * file, and removes the temp files. The configuration is applied on activate and modify, and it
 * decides which MIME types are reported as video.
 */
package de.jallavia.qetcher.liferay.client.impl.liferay71;

import com.liferay.document.library.kernel.exception.NoSuchFileEntryException;
import com.liferay.document.library.kernel.util.DLUtil;
import com.liferay.document.library.kernel.util.VideoProcessor;
import com.liferay.portal.configuration.metatype.bnd.util.ConfigurableUtil;
import com.liferay.portal.kernel.exception.PortalException;
import com.liferay.portal.kernel.repository.model.FileVersion;
import com.liferay.portal.kernel.util.FileUtil;
import com.liferay.portal.kernel.util.GetterUtil;
import com.liferay.portal.kernel.util.PropsKeys;
import com.liferay.portal.kernel.util.PropsUtil;

import de.jallavia.qetcher.client.InputConversionFile;
import de.jallavia.qetcher.client.InputJob;
import de.jallavia.qetcher.client.model.v1.ConversionFile;
import de.jallavia.qetcher.client.model.v1.Job;
import de.jallavia.qetcher.client.model.v1.MediaType;
import de.jallavia.qetcher.liferay.client.QetcherClientService;
import de.jallavia.qetcher.liferay.client.QetcherConversionsService;
import de.jallavia.qetcher.liferay.client.impl.QetcherConfiguration;
import de.jallavia.qetcher.liferay.client.impl.QetcherJobs;
import de.jallavia.qetcher.liferay.client.impl.QetcherTimeoutConfig;

import java.io.InputStream;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicReference;

import org.osgi.service.component.annotations.Activate;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.ConfigurationPolicy;
import org.osgi.service.component.annotations.Modified;
import org.osgi.service.component.annotations.Reference;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * With the REQUIRE policy, the component only activates once a configuration for this pid exists,
 * and the high service.ranking makes OSGi prefer it over lower-ranked VideoProcessor services.
 */
@Component(
		configurationPid = "de.jallavia.qetcher.liferay.client.impl.QetcherConfiguration",
		configurationPolicy = ConfigurationPolicy.REQUIRE,
		immediate = true,
		property = {
				"qetcher:Boolean=true",
				"service.ranking:Integer=1000"
		}
)
public class QetcherVideoProcessorImpl extends QetcherVideoProcessorImplBoilerplate implements VideoProcessor {
	private static final Logger LOG = LoggerFactory.getLogger(QetcherVideoProcessorImpl.class);

	private QetcherClientService qetcherClientService;
	private QetcherJobs qetcherJobs;
	private QetcherConversionsService qetcherConversionsService;
	private ProcessorMediaTypes processorMediaTypes;
	private QetcherTimeoutConfig timeoutConfig;
	private QetcherConfiguration qetcherConfiguration;

	@Reference
	public void setQetcherClientService(final QetcherClientService qetcherClientService) {
		this.qetcherClientService = qetcherClientService;
	}

	@Reference
	public void setQetcherJobs(final QetcherJobs qetcherJobs) {
		this.qetcherJobs = qetcherJobs;
	}

	@Reference
	public void setQetcherConversionsService(final QetcherConversionsService qetcherConversionsService) {
		this.qetcherConversionsService = qetcherConversionsService;
	}

	@Reference
	public void setProcessorMediaTypes(final ProcessorMediaTypes processorMediaTypes) {
		this.processorMediaTypes = processorMediaTypes;
	}

	@Reference
	public void setTimeoutConfig(final QetcherTimeoutConfig timeoutConfig) {
		this.timeoutConfig = timeoutConfig;
	}

	@Activate
	@Modified
	public synchronized void activate(final Map<String, Object> configurationProperties) {
		LOG.debug("Configuration was set");
		setQetcherConfiguration(ConfigurableUtil.createConfigurable(
				QetcherConfiguration.class,
				configurationProperties));

		super.afterPropertiesSet();
	}

	private void setQetcherConfiguration(final QetcherConfiguration qetcherConfiguration) {
		this.qetcherConfiguration = qetcherConfiguration;
	}

	@Override
	public Set<String> getVideoMimeTypes() {
		// When enabled, reports every source media type that the conversion service lists for the
		// video registry; otherwise it reports the parent's liferayVideoMimeTypes.
		if (qetcherConfiguration.useAllSupportedVideoTypes()) {
			return qetcherConversionsService.getSourceMediaTypesForRegistry("video");
		}
		return liferayVideoMimeTypes;
	}

	@Override
	public void generateVideo(final FileVersion sourceFileVersion, final FileVersion destinationFileVersion) throws Exception {
		// Returns early when the destination version already has its video outputs.
		if (_hasVideo(destinationFileVersion)) {
			return;
		}

		// TODO set log group id for jobs and files
		final AtomicReference<ConversionFile> conversionFile = new AtomicReference<>();
		// The uploaded file, the job list and the temp paths live outside the try so that finally
		// can clean up whatever was created before a failure or an early return.
		final List<Job> jobs = new ArrayList<>();
		final List<Path> tempFiles = new ArrayList<>();
		try {
			// When a source version is given, its outputs are handed to copy and no conversion
			// runs.
			if (sourceFileVersion != null) {
				copy(sourceFileVersion, destinationFileVersion);
			} else {
				// Uploads only if previews or thumbnails are missing, and the one uploaded file
				// serves every job created below.
				if (!hasPreviews(destinationFileVersion) ||
					!hasThumbnails(destinationFileVersion)) {

					final MediaType fromMediaType = processorMediaTypes.getMediaType(destinationFileVersion);
					LOG.info("Uploading file version {} with media type {}", destinationFileVersion.getFileVersionId(), fromMediaType);
					try (final InputStream contentStream = getContentStream(destinationFileVersion)) {
						final InputConversionFile inputConversionFile = qetcherClientService.inputFileFor(contentStream)
								.mediaType(fromMediaType)
								.deleteTimeout(timeoutConfig.getFileServiceDeleteTimeout().toDuration())
								.build();
						// join blocks until the upload finishes, so the stream is closed only
						// after its content has been sent.
						conversionFile.set(qetcherClientService.client().uploadFile(inputConversionFile).join());
					}

					final List<CompletableFuture<Void>> jobFutures = new ArrayList<>();

					if (!hasPreviews(destinationFileVersion)) {
						// The temp file id comes from the entry id and version; it names the temp
						// files and is embedded in each job's referrer.
						final String tempFileId = DLUtil.getTempFileId(destinationFileVersion.getFileEntryId(),
								destinationFileVersion.getVersion());

						for (final String previewType : _PREVIEW_TYPES) {
							final MediaType toMediaType = processorMediaTypes.getContainerMediaType(previewType);
							// For a preview type X the referrer reads
							// liferay-videoprocessor-id=<tempFileId>;liferay-videoprocessor-type=X,
							// which tags the job with its file and output type.
							final String referrer = "liferay-videoprocessor-id=" + tempFileId + ";" +
									"liferay-videoprocessor-type=" + previewType;
							// newJob blocks until the job exists, so jobs are created one after
							// another, and each is recorded at once so finally deletes it even if
							// a later step fails.
							final Job job = newJob(conversionFile.get(), toMediaType, referrer);
							jobs.add(job);
							final Path targetFile = getPreviewTempFile(tempFileId, previewType).toPath();
							// The path is recorded before any download so finally removes it on
							// every path.
							tempFiles.add(targetFile);
							// Storing runs asynchronously on the common pool, and only after the
							// job succeeded and its result was downloaded to targetFile.
							final CompletableFuture<Void> jobFuture = runJob(job, targetFile)
									.thenRunAsync(() -> addFileToStore(
											destinationFileVersion.getCompanyId(),
											PREVIEW_PATH,
											getPreviewFilePath(destinationFileVersion, previewType),
											targetFile));
							jobFutures.add(jobFuture);
						}
					}
					if (!hasThumbnails(destinationFileVersion)) {
						final String tempFileId = DLUtil.getTempFileId(
								destinationFileVersion.getFileEntryId(),
								destinationFileVersion.getVersion());

						final Path thumbnailTempFile = getThumbnailTempFile(tempFileId).toPath();
						tempFiles.add(thumbnailTempFile);
						// The frame position goes to the converter as an offset parameter, for
						// example 25% when the portal property is unset.
						final MediaType toMediaType = processorMediaTypes.getContainerMediaType("jpg")
								.withParameter("offset", getThumbnailOffset());
						final String referrer = "liferay-videoprocessor-id=" + tempFileId + ";" +
								"liferay-videoprocessor-type=" + "jpg";

						final Job job = newJob(conversionFile.get(), toMediaType, referrer);
						jobs.add(job);

						final CompletableFuture<Void> jobFuture = runJob(job, thumbnailTempFile)
								.thenRunAsync(() -> storeThumbnailImages(destinationFileVersion, thumbnailTempFile));
						jobFutures.add(jobFuture);
					}

					// Each failure is logged and swallowed, so one failed job neither stops the
					// others nor fails the call; join waits for each job in turn so finally does
					// not delete temp files while a download or store is still running.
					jobFutures.forEach(cf -> cf.exceptionally(e -> {
						LOG.error("Error executing video processor job", e);
						return null; // TODO Do we have handle error in some way?
					}).join());
				}
			}
		} catch (final NoSuchFileEntryException nsfee) {
			// A file entry removed during processing is logged at debug level only and ends the
			// call quietly.
			if (LOG.isDebugEnabled()) {
				LOG.debug("File entry not found", nsfee);
			}

			return;
		} finally {
			// Runs on every path, including the early return, so the id always leaves the parent's
			// _fileVersionIds set.
			_fileVersionIds.remove(destinationFileVersion.getFileVersionId());

			final List<CompletableFuture<Void>> jobDeleteFutures = new ArrayList<>(jobs.size());
			for (final Job job : jobs) {
				final CompletableFuture<Void> jobDeleteFuture = qetcherClientService.client().deleteJob(job);
				jobDeleteFutures.add(jobDeleteFuture);
			}
			// Cleanup is started but not awaited: the uploaded file is deleted only after every
			// job delete has completed or failed, and each stage logs its own error so that the
			// next stage still runs.
			allOf(jobDeleteFutures)
					.exceptionally(e -> {
						LOG.error("Error deleting job(s)", e);
						return null; // TODO Do we have handle error in some way?
					})
					.thenCompose(___ -> qetcherClientService.client().deleteFile(conversionFile.get()))
					.exceptionally(e -> {
						LOG.error("Error deleting file", e);
						return null; // TODO Do we have handle error in some way?
					});
			// Temp files are removed synchronously, right after the remote cleanup has been
			// started.
			for (final Path tempFile : tempFiles) {
				FileUtil.delete(tempFile.toFile());
			}
		}
	}

	// Completes once every future completes, exceptionally if any of them failed, and at once for
	// an empty list.
	public static <T> CompletableFuture<Void> allOf(final List<CompletableFuture<T>> cfs) {
		return CompletableFuture.allOf(cfs.toArray(new CompletableFuture[cfs.size()]));
	}

	private InputStream getContentStream(final FileVersion fileVersion) {
		try {
			return fileVersion.getContentStream(false);
		} catch (final PortalException e) {
			throw new RuntimeException(e);
		}
	}

	// Converts the uploaded file from its own media type to the target type, with service-side
	// cancel and delete timeouts, and blocks until the job has been created.
	private Job newJob(final ConversionFile conversionFile, final MediaType toMediaType, final String referrer) {
		LOG.info("Creating video processing job to {} with referrer '{}'", toMediaType, referrer);
		final InputJob inputJob = qetcherClientService.job().fromFile(conversionFile)
				.fromMediaType(conversionFile.getMediaType())
				.toMediaType(toMediaType)
				.referrer(referrer)
				.cancelTimeout(timeoutConfig.getJobServiceCancelTimeout().toDuration())
				.deleteTimeout(timeoutConfig.getJobServiceDeleteTimeout().toDuration())
				.build();
		return qetcherJobs.createJobWithTimeout(inputJob).join();
	}

	// Waits for the job under a timeout, passes it through requireSuccess, takes its single result
	// file id and downloads that file to targetFile; the returned future yields the downloaded
	// path.
	private CompletableFuture<Path> runJob(final Job job, final Path targetFile) {
		return qetcherJobs.getJobDoneWithTimeout(job)
				.thenApply(qetcherJobs::requireSuccess)
				.thenApply(qetcherJobs::getSingleResultFileId)
				.thenCompose(fileId -> qetcherClientService.client().downloadAsFile(fileId, targetFile));
	}

	// Wraps the parent's File-based addFileToStore and rethrows PortalException unchecked so the
	// call fits the Runnable passed to thenRunAsync.
	private void addFileToStore(final long companyId, final String previewPath, final String previewFilePath, final Path targetFile) {
		try {
			addFileToStore(companyId, previewPath, previewFilePath, targetFile.toFile());
		} catch (final PortalException e) {
			throw new RuntimeException(e);
		}
	}

	private String getThumbnailOffset() {
		// Reads the frame percentage from the portal property, defaulting to 25; a value of 40
		// becomes the string "40%".
		return GetterUtil.getInteger(PropsUtil.get(PropsKeys.DL_FILE_ENTRY_THUMBNAIL_VIDEO_FRAME_PERCENTAGE), 25) + "%";
	}

	// Wraps the parent's File-based storeThumbnailImages and rethrows any exception unchecked so
	// the call can run inside thenRunAsync.
	private void storeThumbnailImages(final FileVersion destinationFileVersion, final Path thumbnailTempFile) {
		try {
			storeThumbnailImages(destinationFileVersion, thumbnailTempFile.toFile());
		} catch (final Exception e) {
			throw new RuntimeException(e);
		}
	}

}
