package de.jallavia.qetcher.liferay.client.impl.liferay71;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.junit.Assert;
import org.junit.Test;

public class MultiLockTest {
	/**
	 * While an id is locked, a second lock of the same id waits until it is closed; another id is
	 * not held up.
	 */
	@Test
	public void locksPerId() throws Exception {
		final MultiLock multiLock = new MultiLock();
		final ExecutorService executor = Executors.newFixedThreadPool(2);
		try {
			final Future<?> sameId;
			try (MultiLock.Lock lock = multiLock.lock("a")) {
				executor.submit(() -> multiLock.lock("b").close()).get(5, TimeUnit.SECONDS);

				sameId = executor.submit(() -> multiLock.lock("a").close());
				try {
					sameId.get(200, TimeUnit.MILLISECONDS);
					Assert.fail("Second lock of the same id was not held up");
				} catch (final TimeoutException expected) {
					// still waiting
				}
			}
			sameId.get(5, TimeUnit.SECONDS);
		} finally {
			executor.shutdownNow();
		}
	}
}
