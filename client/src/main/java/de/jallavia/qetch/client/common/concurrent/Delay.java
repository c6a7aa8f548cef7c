package de.jallavia.qetch.client.common.concurrent;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Delayed execution for Java 8, which has no CompletableFuture.delayedExecutor.
 */
public final class Delay {
	/**
	 * One daemon thread shared by all delayed executors, so it never keeps the JVM alive.
	 */
	private static final ScheduledExecutorService SCHEDULER = Executors.newSingleThreadScheduledExecutor(runnable -> {
		final Thread thread = new Thread(runnable, "qetch-delay");
		thread.setDaemon(true);
		return thread;
	});

	private Delay() {
	}

	/**
	 * An executor that runs each task once the delay has passed, on the shared scheduler thread;
	 * tasks should be short, e.g. start an asynchronous call.
	 */
	public static Executor delayedExecutor(final long delay, final TimeUnit unit) {
		return task -> SCHEDULER.schedule(task, delay, unit);
	}
}
