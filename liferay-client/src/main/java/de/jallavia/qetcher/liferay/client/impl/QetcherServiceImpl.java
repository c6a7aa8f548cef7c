/*
 * Runs one conversion from start to finish. For HTML, the input stream first gets its referenced
 * elements inlined using the portal base URL; it is then wrapped in an input job, and the job is
 * created and awaited with timeouts through QetcherJobs and checked for success. The job's result
 * file or files are then downloaded to a given path, a temporary file or a byte array. Each public
 * conversion blocks on these futures and rethrows a runtime cause of a CompletionException
 * directly. The job's deletion is started afterwards whether the conversion succeeded or failed,
 * without waiting for it.
 */
package de.jallavia.qetcher.liferay.client.impl;

import de.jallavia.qetcher.client.InputConversionFile;
import de.jallavia.qetcher.client.InputJob;
import de.jallavia.qetcher.client.model.v1.AvailableConversion;
import de.jallavia.qetcher.client.model.v1.Job;
import de.jallavia.qetcher.client.model.v1.MediaType;
import de.jallavia.qetcher.client.model.v1.MediaTypes;
import de.jallavia.qetcher.htmlinliner.HtmlElementInliner;
import de.jallavia.qetcher.liferay.client.QetcherClientService;
import de.jallavia.qetcher.liferay.client.QetcherService;
import de.jallavia.qetcher.liferay.client.impl.abstraction.liferay71.LiferayAbstractionFactorySupplier;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.CompletionStage;
import java.util.function.Function;

import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Reference;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component
public class QetcherServiceImpl implements QetcherService {
	private static final Logger LOG = LoggerFactory.getLogger(QetcherServiceImpl.class);

	private QetcherClientService clientService;
	private QetcherJobs qetcherJobs;
	private QetcherTimeoutConfig timeoutConfig;

	@Reference
	public void setClientService(final QetcherClientService clientService) {
		this.clientService = clientService;
	}

	@Reference
	public void setQetcherJobs(final QetcherJobs qetcherJobs) {
		this.qetcherJobs = qetcherJobs;
	}

	@Reference
	public void setTimeoutConfig(final QetcherTimeoutConfig timeoutConfig) {
		this.timeoutConfig = timeoutConfig;
	}

	@Override
	public Path convertToFile(final InputStream inputStream, final Path targetFile, final MediaType fromMediaType, final MediaType toMediaType, final String referrer) {
		try {
			// The single result file is downloaded to the path the caller supplied.
			return doConvert(inputStream, fromMediaType, toMediaType, referrer, fileId -> {
				return clientService.client().downloadAsFile(fileId, targetFile);
			});
		} catch (final CompletionException e) {
			throw unwrap(e);
		}
	}
	@Override
	public List<Path> convertToFiles(final InputStream inputStream, final Function<Integer, Path> targetFileSupplier, final MediaType fromMediaType, final MediaType toMediaType, final String referrer) {
		try {
			// Maps the finished job to all of its result file IDs instead of a single one.
			// targetFileSupplier receives the zero-based index of each file.
			return doConvert(inputStream, fromMediaType, toMediaType, referrer, Job::getResultFileIds, resultFileIds -> {
				return downloadAll(resultFileIds, targetFileSupplier);
			});
		} catch (final CompletionException e) {
			throw unwrap(e);
		}
	}

	@Override
	public Path convertToTempFile(final InputStream inputStream, final MediaType fromMediaType, final MediaType toMediaType, final String referrer) {
		try {
			return doConvert(inputStream, fromMediaType, toMediaType, referrer, clientService.client()::downloadAsTempFile);
		} catch (final CompletionException e) {
			throw unwrap(e);
		}
	}

	@Override
	public byte[] convertToByteArray(final InputStream inputStream, final MediaType fromMediaType, final MediaType toMediaType, final String referrer) {
		try {
			return doConvert(inputStream, fromMediaType, toMediaType, referrer, clientService.client()::downloadAsByteArray);
		} catch (final CompletionException e) {
			throw unwrap(e);
		}
	}

	/**
	 * Default path for single-result conversions: the finished job is reduced to one result file
	 * ID by QetcherJobs before the download action runs.
	 */
	private <T> T doConvert(final InputStream inputStream, final MediaType fromMediaType, final MediaType toMediaType, final String referrer, final Function<String, ? extends CompletionStage<T>> jobSuccessAction) {
		return doConvert(inputStream, fromMediaType, toMediaType, referrer, qetcherJobs::getSingleResultFileId, jobSuccessAction);
	}

	/**
	 * The order is fixed: prepare the input, create the job (blocking), wait until it is done,
	 * require success, map the job, then run the download action and join. A failure at any stage
	 * skips the stages after it.
	 */
	private <T, X> T doConvert(final InputStream inputStream, final MediaType fromMediaType, final MediaType toMediaType, final String referrer, final Function<Job, X> jobMapping, final Function<X, ? extends CompletionStage<T>> jobSuccessAction) {
		final InputStream actualInputStream = getActualInputStream(inputStream, fromMediaType);
		final InputJob inputJob = newInputJob(actualInputStream, fromMediaType, toMediaType, referrer);
		// Creation is joined before the try block. If creation fails, there is no job and no
		// deletion is attempted.
		final Job job = qetcherJobs.createJobWithTimeout(inputJob).join();
		try {
			return qetcherJobs.getJobDoneWithTimeout(job)
					.thenApply(qetcherJobs::requireSuccess)
					.thenApply(jobMapping)
					.thenCompose(jobSuccessAction)
					.join();
		} finally {
			// Started in finally, so deletion follows both success and failure. It is not awaited,
			// and its errors are only logged, so the result or the original exception is returned
			// without delay.
			qetcherJobs.deleteJobWithTimeout(job).exceptionally(e -> {
				LOG.warn("Error deleting job", e);
				return null;
			});
		}
	}

	private InputJob newInputJob(final InputStream actualInputStream, final MediaType from, final MediaType to, final String referrer) {
		final InputConversionFile inputFile = clientService
				.inputFileFor(actualInputStream)
				.mediaType(from)
				.build();

		return clientService
				.job()
				.fromFile(inputFile)
				.toMediaType(to)
				.referrer(referrer)
				.cancelTimeout(timeoutConfig.getJobServiceCancelTimeout().toDuration())
				.deleteTimeout(timeoutConfig.getJobServiceDeleteTimeout().toDuration())
				.build();
	}

	private InputStream getActualInputStream(final InputStream inputStream, final MediaType from) {
		// Any source type compatible with HTML goes through inlining; all other types pass through
		// untouched.
		if (MediaTypes.HTML.isCompatible(from)) {
			return inlineHtmlElements(inputStream);
		} else {
			return inputStream;
		}
	}

	private InputStream inlineHtmlElements(final InputStream inputStream) {
		LOG.info("Inlining HTML elements...");
		final String baseUri = LiferayAbstractionFactorySupplier.getInstance().getPortalTool().getBaseUrl();
		// Without a base URL, the caller's stream is returned unchanged and not closed here.
		if (baseUri == null) {
			LOG.warn("Could not get base URL - no HTML inlining can be done");
			return inputStream;
		} else {
			// Closes both the caller's stream and the inliner. The whole inlined document is held
			// in memory as the new stream.
			try (InputStream in = inputStream;
					HtmlElementInliner inliner = LiferayHtmlElementInlinerFactory.newHtmlElementInliner()) {
				final byte[] data = inliner.inline(in, baseUri);
				return new ByteArrayInputStream(data);
			} catch (final IOException e) {
				throw new UncheckedIOException(e);
			}
		}
	}

	/**
	 * Downloads one file at a time, joining each before starting the next. The returned future is
	 * already complete, and an empty ID list yields an empty list.
	 */
	private CompletableFuture<List<Path>> downloadAll(final List<String> resultFileIds, final Function<Integer, Path> targetFileSupplier) {
		final List<Path> resultFiles = new ArrayList<>(resultFileIds.size());

		int idx = 0;
		for (final String fileId : resultFileIds) {
			final Path targetFile = targetFileSupplier.apply(idx);
			clientService.client().downloadAsFile(fileId, targetFile).join();
			resultFiles.add(targetFile);
			idx++;
		}

		return CompletableFuture.completedFuture(resultFiles);
	}

	/**
	 * Only a RuntimeException cause is unwrapped. A checked cause, or no cause at all, returns the
	 * CompletionException itself.
	 */
	private static RuntimeException unwrap(final CompletionException e) {
		final Throwable cause = e.getCause();
		if (cause != null && cause instanceof RuntimeException) {
			return (RuntimeException) cause;
		}

		return e;
	}

	@Override
	public List<AvailableConversion> getAvailableConversions() {
		// Fetches the list from the client on every call with no caching here, blocking until it
		// arrives.
		return clientService.client().getAvailableConversions().join();
	}
}
