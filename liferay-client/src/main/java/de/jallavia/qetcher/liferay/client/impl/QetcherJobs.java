package de.jallavia.qetcher.liferay.client.impl;

import de.jallavia.qetcher.client.InputJob;
import de.jallavia.qetcher.client.QetcherClientException;
import de.jallavia.qetcher.client.model.v1.Error;
import de.jallavia.qetcher.client.model.v1.Job;
import de.jallavia.qetcher.client.model.v1.JobState;
import de.jallavia.qetcher.liferay.client.QetcherClientService;

import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;

import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Reference;

/**
 * Job calls of the Qetcher client whose futures fail with a QetcherClientException once their
 * timeout from QetcherTimeoutConfig has passed, and the checks on a finished job.
 */
@Component(service = QetcherJobs.class)
public class QetcherJobs {
	/**
	 * One daemon thread shared by all instances fails the futures that time out; it never keeps
	 * the JVM alive.
	 */
	private static final ScheduledExecutorService TIMEOUTS = Executors.newSingleThreadScheduledExecutor(runnable -> {
		final Thread thread = new Thread(runnable, "qetcher-jobs-timeout");
		thread.setDaemon(true);
		return thread;
	});

	private QetcherClientService clientService;
	private QetcherTimeoutConfig timeoutConfig;

	@Reference
	public void setClientService(final QetcherClientService clientService) {
		this.clientService = clientService;
	}

	@Reference
	public void setTimeoutConfig(final QetcherTimeoutConfig timeoutConfig) {
		this.timeoutConfig = timeoutConfig;
	}

	/**
	 * An input file not uploaded yet is uploaded with the job, so the upload timeout applies.
	 */
	public CompletableFuture<Job> createJobWithTimeout(final InputJob inputJob) {
		return withTimeout(clientService.client().createJob(inputJob), timeoutConfig.getUploadTimeout());
	}

	/**
	 * Waits no longer than the service lets the job run before it cancels it.
	 */
	public CompletableFuture<Job> getJobDoneWithTimeout(final Job job) {
		return withTimeout(clientService.client().getJobDone(job), timeoutConfig.getJobServiceCancelTimeout());
	}

	public CompletableFuture<Void> deleteJobWithTimeout(final Job job) {
		return withTimeout(clientService.client().deleteJob(job), timeoutConfig.getShortTimeout());
	}

	/**
	 * Returns the job if it succeeded. A job in any other state fails with its state and, if it
	 * has one, its error.
	 */
	public Job requireSuccess(final Job job) {
		if (job.getState() != JobState.SUCCESS) {
			final Error error = job.getError();
			final StringBuilder message = new StringBuilder("Qetcher job ").append(job.getJobId())
					.append(" did not succeed, state ").append(job.getState());
			if (error != null) {
				message.append(", error ").append(error.getStatus()).append(": ").append(error.getMessage());
			}
			throw new QetcherClientException(message.toString());
		}
		return job;
	}

	/**
	 * For conversions that give exactly one result file.
	 */
	public String getSingleResultFileId(final Job job) {
		final List<String> resultFileIds = job.getResultFileIds();
		if (resultFileIds == null || resultFileIds.size() != 1) {
			throw new QetcherClientException("Expected one result file of Qetcher job " + job.getJobId() + " but got "
					+ (resultFileIds == null ? 0 : resultFileIds.size()));
		}
		return resultFileIds.get(0);
	}

	/**
	 * The returned future completes as the given one does, with the cause of a failure unwrapped,
	 * or fails once the timeout has passed. The given future itself is left running.
	 */
	private static <T> CompletableFuture<T> withTimeout(final CompletableFuture<T> future, final QetcherTimeoutConfig.TimeValue timeout) {
		final CompletableFuture<T> result = new CompletableFuture<>();
		final ScheduledFuture<?> timer = TIMEOUTS.schedule(
				() -> result.completeExceptionally(new QetcherClientException("Qetcher client timeout after " + timeout)),
				timeout.time(), timeout.unit());
		future.whenComplete((value, e) -> {
			timer.cancel(false);
			if (e == null) {
				result.complete(value);
			} else if (e instanceof CompletionException && e.getCause() != null) {
				result.completeExceptionally(e.getCause());
			} else {
				result.completeExceptionally(e);
			}
		});
		return result;
	}
}
