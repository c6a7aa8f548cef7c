/*
 * Blocks on a CompletableFuture for at most one of three configured durations (short, upload,
 * download) read from the injected timeout config, and turns every checked failure of the wait
 * into an unchecked QetcherClientException. The public methods only pick the duration, and the
 * private overloads split it into time and unit before waiting.
 */
package de.jallavia.qetcher.liferay.client.impl.liferay71;

import de.jallavia.qetcher.client.QetcherClientException;
import de.jallavia.qetcher.liferay.client.impl.QetcherTimeoutConfig;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Reference;

@Component(service = QetcherTimeoutGet.class)
public class QetcherTimeoutGet {

	@Reference
	private QetcherTimeoutConfig timeoutConfig;

	public <T> T getWithShortTimeout(final CompletableFuture<T> future) {
		return get(future, timeoutConfig.getShortTimeout());
	}

	public <T> T getWithUploadTimeout(final CompletableFuture<T> future) {
		return get(future, timeoutConfig.getUploadTimeout());
	}

	public <T> T getWithDownloadTimeout(final CompletableFuture<T> future) {
		return get(future, timeoutConfig.getDownloadTimeout());
	}

	private <T> T get(final CompletableFuture<T> future, final QetcherTimeoutConfig.TimeValue timeout) {
		return get(future, timeout.time(), timeout.unit());
	}

	private <T> T get(final CompletableFuture<T> future, final long timeout, final TimeUnit timeoutUnit) {
		try {
			return future.get(timeout, timeoutUnit);
		} catch (final InterruptedException e) {
			// Restores the interrupt flag, which is cleared once the exception is thrown, so
			// callers further up can still see that the thread was interrupted.
			Thread.currentThread().interrupt();
			throw new QetcherClientException("Qetcher client interrupted", e);
		} catch (final TimeoutException e) {
			throw new QetcherClientException("Qetcher client timeout after " + timeout + " " + timeoutUnit, e);
		} catch (final ExecutionException e) {
			throw new QetcherClientException("Qetcher client error", e);
		}
	}
}
