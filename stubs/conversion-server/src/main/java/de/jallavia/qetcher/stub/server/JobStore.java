// Replaces the file and job store of the Qetcher conversion service, which cannot be had here.
package de.jallavia.qetcher.stub.server;

import de.jallavia.qetcher.client.model.v1.Builders;
import de.jallavia.qetcher.client.model.v1.ConversionFile;
import de.jallavia.qetcher.client.model.v1.Error;
import de.jallavia.qetcher.client.model.v1.Job;
import de.jallavia.qetcher.client.model.v1.JobState;
import de.jallavia.qetcher.client.model.v1.MediaType;
import de.jallavia.qetcher.client.model.v1.builder.ErrorBuilder;
import de.jallavia.qetcher.client.model.v1.builder.JobBuilder;

import java.math.BigInteger;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.Executor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Files and jobs in memory. A job is created WAITING (or ERROR when no converter can do it), runs
 * on the executor (IN_PROGRESS) and ends SUCCESS with one result file per result, or ERROR. Only a
 * job that is not done can be canceled; a canceled or deleted job keeps no results. Deleting a job
 * deletes its result files. Files and jobs with a deleteTimeout are removed by expire once it has
 * passed since their creation.
 */
class JobStore {
	private static final Logger LOG = LoggerFactory.getLogger(JobStore.class);

	private static final String TENANT_ID = "default";

	private final String nodeId;
	private final Converters converters;
	private final Executor executor;
	private final Map<String, StoredFile> files = new LinkedHashMap<>();
	private final Map<String, Job> jobs = new LinkedHashMap<>();

	JobStore(final String nodeId, final Converters converters, final Executor executor) {
		this.nodeId = nodeId;
		this.converters = converters;
		this.executor = executor;
	}

	synchronized ConversionFile addFile(final byte[] content, final MediaType mediaType, final Duration deleteTimeout) {
		final ConversionFile file = Builders.conversionFile()
				.fileId(UUID.randomUUID().toString())
				.tenantId(TENANT_ID)
				.withNodeId(nodeId)
				.mediaType(mediaType)
				.size(BigInteger.valueOf(content.length))
				.created(Instant.now())
				.build();
		files.put(file.getFileId(), new StoredFile(file, content, deleteTimeout));
		return file;
	}

	synchronized List<ConversionFile> getFiles() {
		final List<ConversionFile> result = new ArrayList<>();
		files.values().forEach(stored -> result.add(stored.file));
		return result;
	}

	synchronized ConversionFile getFile(final String fileId) throws ServerException {
		return getStoredFile(fileId).file;
	}

	synchronized byte[] getContent(final String fileId) throws ServerException {
		return getStoredFile(fileId).content;
	}

	synchronized void deleteFile(final String fileId) throws ServerException {
		getStoredFile(fileId);
		files.remove(fileId);
	}

	private StoredFile getStoredFile(final String fileId) throws ServerException {
		final StoredFile stored = files.get(fileId);
		if (stored == null) {
			throw new ServerException(404, "No file " + fileId);
		}
		return stored;
	}

	/**
	 * The conversion runs on the first input file; fromMediaType defaults to its media type.
	 */
	Job createJob(final List<String> inputFileIds, final MediaType fromMediaType, final MediaType toMediaType,
			final String referrer, final Duration cancelTimeout, final Duration deleteTimeout) throws ServerException {
		if (inputFileIds == null || inputFileIds.isEmpty() || toMediaType == null) {
			throw new ServerException(422, "A job needs inputFileIds and a toMediaType");
		}
		final Job job;
		synchronized (this) {
			for (final String inputFileId : inputFileIds) {
				getStoredFile(inputFileId);
			}
			final MediaType from = fromMediaType == null ? files.get(inputFileIds.get(0)).file.getMediaType() : fromMediaType;
			final Optional<Converters.Converter> converter = converters.find(from, toMediaType);
			final JobBuilder builder = Builders.job()
					.jobId(UUID.randomUUID().toString())
					.tenantId(TENANT_ID)
					.nodeId(nodeId)
					.fromMediaType(from)
					.inputFileIds(inputFileIds)
					.toMediaType(toMediaType)
					.state(JobState.WAITING)
					.created(Instant.now())
					.referrer(referrer)
					.cancelTimeout(cancelTimeout)
					.deleteTimeout(deleteTimeout);
			if (converter.isPresent()) {
				builder.converterId(converter.get().converterId).priority(converter.get().conversion.getPriority());
			} else {
				builder.error(error(422, "No conversion from " + from + " to " + toMediaType));
			}
			job = builder.build();
			jobs.put(job.getJobId(), job);
			if (converter.isPresent()) {
				executor.execute(() -> run(job.getJobId(), converter.get()));
			}
		}
		LOG.info("Job {} created: {} to {} ({})", job.getJobId(), job.getFromMediaType(), job.getToMediaType(), job.getState());
		return job;
	}

	synchronized List<Job> getJobs() {
		return new ArrayList<>(jobs.values());
	}

	synchronized Job getJob(final String jobId) throws ServerException {
		final Job job = jobs.get(jobId);
		if (job == null) {
			throw new ServerException(404, "No job " + jobId);
		}
		return job;
	}

	synchronized Job cancelJob(final String jobId) throws ServerException {
		final Job job = getJob(jobId);
		if (job.getState().isDone()) {
			throw new ServerException(409, "Job " + jobId + " is done: " + job.getState());
		}
		return update(JobBuilder.of(job).state(JobState.CANCELED));
	}

	synchronized void deleteJob(final String jobId) throws ServerException {
		getJob(jobId).getResultFileIds().forEach(files::remove);
		jobs.remove(jobId);
	}

	synchronized void expire(final Instant now) {
		for (final Job job : new ArrayList<>(jobs.values())) {
			if (isExpired(job.getCreated(), job.getDeleteTimeout(), now)) {
				LOG.info("Job {} expired", job.getJobId());
				job.getResultFileIds().forEach(files::remove);
				jobs.remove(job.getJobId());
			}
		}
		files.values().removeIf(stored -> isExpired(stored.file.getCreated(), stored.deleteTimeout, now));
	}

	private static boolean isExpired(final Instant created, final Duration deleteTimeout, final Instant now) {
		return deleteTimeout != null && created.plus(deleteTimeout).isBefore(now);
	}

	private void run(final String jobId, final Converters.Converter converter) {
		final Job job;
		final byte[] input;
		synchronized (this) {
			final Job waiting = jobs.get(jobId);
			final StoredFile inputFile = waiting == null ? null : files.get(waiting.getInputFileIds().get(0));
			if (waiting == null || waiting.getState() != JobState.WAITING) {
				return;
			}
			if (inputFile == null) {
				update(JobBuilder.of(waiting).error(error(422, "The input file is gone")));
				return;
			}
			job = update(JobBuilder.of(waiting).state(JobState.IN_PROGRESS));
			input = inputFile.content;
		}
		try {
			final List<byte[]> results = converters.convert(converter, input, job.getFromMediaType(), job.getToMediaType());
			synchronized (this) {
				final Job current = jobs.get(jobId);
				if (current != null && current.getState() == JobState.IN_PROGRESS) {
					final JobBuilder builder = JobBuilder.of(current).state(JobState.SUCCESS);
					for (final byte[] result : results) {
						builder.withResultFileId(addFile(result, converter.conversion.getTo(), job.getDeleteTimeout()).getFileId());
					}
					update(builder);
				}
			}
			LOG.info("Job {} done: {} result files", jobId, results.size());
		} catch (final ServerException e) {
			fail(jobId, e.getStatus(), e.getMessage());
		} catch (final Exception e) {
			LOG.error("Job {} failed", jobId, e);
			fail(jobId, 500, e.toString());
		}
	}

	private synchronized void fail(final String jobId, final int status, final String message) {
		LOG.info("Job {} failed: {}", jobId, message);
		final Job current = jobs.get(jobId);
		if (current != null && current.getState() == JobState.IN_PROGRESS) {
			update(JobBuilder.of(current).error(error(status, message)));
		}
	}

	private Job update(final JobBuilder builder) {
		final Job job = builder.build();
		jobs.put(job.getJobId(), job);
		return job;
	}

	static Error error(final int status, final String message) {
		return new ErrorBuilder()
				.status(String.valueOf(status))
				.message(message)
				.errorId(UUID.randomUUID().toString())
				.build();
	}

	private static final class StoredFile {
		final ConversionFile file;
		final byte[] content;
		final Duration deleteTimeout;

		StoredFile(final ConversionFile file, final byte[] content, final Duration deleteTimeout) {
			this.file = file;
			this.content = content;
			this.deleteTimeout = deleteTimeout;
		}
	}
}
