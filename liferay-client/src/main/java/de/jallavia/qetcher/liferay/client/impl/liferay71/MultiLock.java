package de.jallavia.qetcher.liferay.client.impl.liferay71;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.locks.ReentrantLock;

/**
 * One lock per id: holders of the same id run one after another, holders of different ids don't
 * wait for each other. The lock of an id is dropped once nobody holds or waits for it, so ids
 * don't pile up.
 */
public class MultiLock {
	private final Map<String, IdLock> locks = new HashMap<>();

	/**
	 * Blocks until the lock of the id is free; closing the returned Lock releases it.
	 */
	public Lock lock(final String id) {
		final IdLock idLock;
		synchronized (locks) {
			idLock = locks.computeIfAbsent(id, unused -> new IdLock());
			idLock.users++;
		}
		idLock.lock.lock();
		return new Lock(id, idLock);
	}

	private void unlock(final String id, final IdLock idLock) {
		idLock.lock.unlock();
		synchronized (locks) {
			idLock.users--;
			if (idLock.users == 0) {
				locks.remove(id);
			}
		}
	}

	private static class IdLock {
		private final ReentrantLock lock = new ReentrantLock();
		// Holders and waiters, guarded by the map's monitor.
		private int users;
	}

	/**
	 * The held lock of one id. Closing it a second time does nothing.
	 */
	public class Lock implements AutoCloseable {
		private final String id;
		private IdLock idLock;

		private Lock(final String id, final IdLock idLock) {
			this.id = id;
			this.idLock = idLock;
		}

		@Override
		public void close() {
			if (idLock != null) {
				unlock(id, idLock);
				idLock = null;
			}
		}
	}
}
