/*
 * Wraps every client call of the base client in a retry loop. Each override passes a supplier that
 * calls the base method to doWithRetry, which returns a fresh future and starts a Retrier on it.
 * The Retrier calls the supplier and completes the future on the first success. On failure it
 * retries after a 100 ms delay, but only while the failure holds a QetchRemoteException with
 * status 404 and fewer than MAX_TRIES calls have been made. Each retry issues a new base call, so
 * the supplied action must be safe to repeat.
 */
package de.jallavia.qetch.client.impl.retry;

import de.jallavia.qetcher.client.InputConversionFile;
import de.jallavia.qetcher.client.InputJob;
import de.jallavia.qetch.client.QetchRemoteException;
import de.jallavia.qetch.client.common.Throwables;
import de.jallavia.qetch.client.common.concurrent.Delay;
import de.jallavia.qetch.client.impl.QetchClientBuilderImpl;
import de.jallavia.qetch.client.impl.QetchClientImpl;
import de.jallavia.qetch.client.impl.lookup.ServiceUriSupplier;
import de.jallavia.qetcher.client.model.v1.AvailableConversion;
import de.jallavia.qetcher.client.model.v1.AvailableNode;
import de.jallavia.qetcher.client.model.v1.ConversionFile;
import de.jallavia.qetcher.client.model.v1.Job;

import java.io.File;
import java.nio.file.OpenOption;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RetryingQetchClientImpl extends QetchClientImpl {
	private static final Logger LOG = LoggerFactory.getLogger(RetryingQetchClientImpl.class);

	/**
	 * Counts all calls, the first included: tries is 1 on the first run and a retry is scheduled
	 * only while it is below 10, so there are at most 10 calls and 9 delays of 100 ms.
	 */
	private static final int MAX_TRIES = 10;

	public RetryingQetchClientImpl(final QetchClientBuilderImpl builder, final ServiceUriSupplier serviceUriSupplier) {
		super(builder, serviceUriSupplier);
	}

	@Override
	public CompletableFuture<ConversionFile> uploadFile(final InputConversionFile inputFile) {
		return doWithRetry(() -> super.uploadFile(inputFile));
	}

	@Override
	public CompletableFuture<ConversionFile> getFile(final String fileId) {
		return doWithRetry(() -> super.getFile(fileId));
	}

	@Override
	public CompletableFuture<List<ConversionFile>> getFiles() {
		return doWithRetry(() -> super.getFiles());
	}

	@Override
	public CompletableFuture<Void> deleteFile(final String fileId) {
		return doWithRetry(() -> super.deleteFile(fileId));
	}

	@Override
	public CompletableFuture<Path> downloadAsFile(final String fileId, final Path file, final OpenOption... openOptions) {
		return doWithRetry(() -> super.downloadAsFile(fileId, file, openOptions));
	}

	@Override
	public CompletableFuture<Job> createJob(final InputJob inputJob) {
		return doWithRetry(() -> super.createJob(inputJob));
	}

	@Override
	public CompletableFuture<Job> getJob(final String jobId) {
		return doWithRetry(() -> super.getJob(jobId));
	}

	@Override
	public CompletableFuture<List<Job>> getJobs() {
		return doWithRetry(() -> super.getJobs());
	}

	@Override
	public CompletableFuture<Void> deleteJob(final String jobId) {
		return doWithRetry(() -> super.deleteJob(jobId));
	}

	@Override
	public CompletableFuture<List<AvailableConversion>> getAvailableConversions() {
		return doWithRetry(() -> super.getAvailableConversions());
	}

	@Override
	public CompletableFuture<List<AvailableNode>> getAvailableNodes() {
		return doWithRetry(() -> super.getAvailableNodes());
	}

	@Override
	public CompletableFuture<ConversionFile> getFile(final ConversionFile file) {
		return doWithRetry(() -> super.getFile(file));
	}

	@Override
	public CompletableFuture<Void> deleteFile(final ConversionFile file) {
		return doWithRetry(() -> super.deleteFile(file));
	}

	@Override
	public CompletableFuture<Path> downloadAsFile(final String fileId, final Path file) {
		return doWithRetry(() -> super.downloadAsFile(fileId, file));
	}

	@Override
	public CompletableFuture<File> downloadAsFile(final String fileId, final File file) {
		return doWithRetry(() -> super.downloadAsFile(fileId, file));
	}

	@Override
	public CompletableFuture<Path> downloadAsTempFile(final String fileId) {
		return doWithRetry(() -> super.downloadAsTempFile(fileId));
	}

	@Override
	public CompletableFuture<Path> downloadAsTempFile(final String fileId, final Path dir) {
		return doWithRetry(() -> super.downloadAsTempFile(fileId, dir));
	}

	@Override
	public CompletableFuture<Job> getJob(final Job job) {
		return doWithRetry(() -> super.getJob(job));
	}

	@Override
	public CompletableFuture<Void> deleteJob(final Job job) {
		return doWithRetry(() -> super.deleteJob(job));
	}

	@Override
	public CompletableFuture<Job> getJobDone(final Job job) {
		return doWithRetry(() -> super.getJobDone(job));
	}

	@Override
	public CompletableFuture<Job> getJobDone(final String jobId) {
		return doWithRetry(() -> super.getJobDone(jobId));
	}

	/**
	 * The returned future is separate from each try's future and is completed only by the Retrier,
	 * once with a result or once with the collected error.
	 */
	private <T> CompletableFuture<T> doWithRetry(final Supplier<CompletableFuture<T>> action) {
		final CompletableFuture<T> cf = new CompletableFuture<>();
		new Retrier<>(cf, action).run();
		return cf;
	}

	/**
	 * One instance exists per client call, and run is invoked again on the delay executor for each
	 * retry, so its state sits in atomic fields shared across threads.
	 */
	private static class Retrier<T> implements Runnable {
		private final Supplier<CompletableFuture<T>> action;
		private final CompletableFuture<T> cf;
		private final AtomicInteger tries;
		/**
		 * Holds the first failure; later failures are attached to it as suppressed exceptions, so
		 * the final error carries the whole history.
		 */
		private final AtomicReference<Throwable> error;

		public Retrier(final CompletableFuture<T> cf, final Supplier<CompletableFuture<T>> action) {
			this.cf = cf;
			this.action = action;
			this.tries = new AtomicInteger(0);
			this.error = new AtomicReference<>();
		}

		@Override
		public void run() {
			tries.incrementAndGet();

			if (tries.get() > 1) {
				LOG.info("Try #{}", tries.get());
			}

			// A failed try skips thenAccept and reaches exceptionally; the null it returns only
			// ends this chain, since the outcome is reported through cf.
			action.get().thenAccept(result -> {
				cf.complete(result);
			}).exceptionally(error -> {
				if (!this.error.compareAndSet(null, error)) {
					this.error.get().addSuppressed(error);
				}

				if (LOG.isDebugEnabled()) {
					LOG.debug("Completing retrier with error: {}", this.error.get().toString());
				}

				if (tries.get() < MAX_TRIES && isRetryCandidate(error)) {
					if (LOG.isDebugEnabled()) {
						LOG.debug("Triggering try #{} for error {}", tries.get() + 1, error.toString());
					}

					// Schedules this same Retrier, so the next run reuses the counter and the
					// collected error; the wait is at least 100 ms.
					Delay.delayedExecutor(100, TimeUnit.MILLISECONDS).execute(this);
				} else {
					// Fails with the first error, not the latest, which is in its suppressed list
					// when retries happened.
					cf.completeExceptionally(this.error.get());
				}

				return null;
			});
		}

		/**
		 * Asks Throwables.firstCause for a QetchRemoteException in the failure; only one with
		 * status 404 allows a retry, and any other failure ends the retries.
		 */
		private boolean isRetryCandidate(final Throwable error) {
			final QetchRemoteException remoteException = Throwables.firstCause(error, QetchRemoteException.class);
			return remoteException != null && remoteException.getStatusCode() == 404;
		}
	}
}
