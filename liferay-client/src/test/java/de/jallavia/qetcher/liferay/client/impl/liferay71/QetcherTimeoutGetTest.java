/*
 * Checks that QetcherTimeoutGet waits on a future for the short timeout it reads from the mocked
 * QetcherTimeoutConfig. Each outcome is exercised: a timeout, a failed future and a completed
 * future. The first two become QetcherClientException, and the last returns its value.
 */
package de.jallavia.qetcher.liferay.client.impl.liferay71;

import static org.mockito.Mockito.when;

import de.jallavia.qetcher.client.QetcherClientException;
import de.jallavia.qetcher.liferay.client.impl.QetcherTimeoutConfig;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.hamcrest.Matchers;
import org.junit.Assert;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.InjectMocks;
import org.mockito.Mock;
import org.mockito.junit.MockitoJUnitRunner;

@RunWith(MockitoJUnitRunner.class)
public class QetcherTimeoutGetTest {
	@Mock
	private QetcherTimeoutConfig timeoutConfig;

	@InjectMocks
	private QetcherTimeoutGet timeoutGet;

	/**
	 * A timeout and a failed future both end in a QetcherClientException with the cause.
	 */
	@Test
	public void timeoutAndFailureBecomeQetcherClientException() {
		// 50 ms keeps the timeout case fast, and the expected message repeats this amount and
		// unit.
		when(timeoutConfig.getShortTimeout()).thenReturn(new QetcherTimeoutConfig.TimeValue(50, TimeUnit.MILLISECONDS));

		final QetcherClientException timeout = Assert.assertThrows(QetcherClientException.class,
				() -> timeoutGet.getWithShortTimeout(new CompletableFuture<String>()));
		Assert.assertThat(timeout.getMessage(), Matchers.containsString("timeout after 50 MILLISECONDS"));
		Assert.assertThat(timeout.getCause(), Matchers.instanceOf(TimeoutException.class));

		final CompletableFuture<String> failed = new CompletableFuture<>();
		// The future fails before the call, so the get ends at once with an ExecutionException,
		// which becomes the cause.
		failed.completeExceptionally(new IllegalStateException("remote"));
		final QetcherClientException failure = Assert.assertThrows(QetcherClientException.class,
				() -> timeoutGet.getWithShortTimeout(failed));
		Assert.assertThat(failure.getCause(), Matchers.instanceOf(ExecutionException.class));

		// An already completed future returns its value unchanged, without waiting.
		Assert.assertThat(timeoutGet.getWithShortTimeout(CompletableFuture.completedFuture("done")), Matchers.is("done"));
	}
}
