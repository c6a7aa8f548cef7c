package de.jallavia.qetcher.liferay.client.impl;

import java.time.Duration;
import java.util.concurrent.TimeUnit;

import org.osgi.service.component.annotations.Component;

/**
 * The timeouts of the calls to the Qetcher service: how long a caller waits for a short call, an
 * upload or a download, and how long the service keeps jobs and files before it cancels or
 * deletes them.
 */
@Component(service = QetcherTimeoutConfig.class)
public class QetcherTimeoutConfig {
	private static final TimeValue SHORT_TIMEOUT = new TimeValue(30, TimeUnit.SECONDS);
	private static final TimeValue UPLOAD_TIMEOUT = new TimeValue(10, TimeUnit.MINUTES);
	private static final TimeValue DOWNLOAD_TIMEOUT = new TimeValue(10, TimeUnit.MINUTES);
	private static final TimeValue JOB_SERVICE_CANCEL_TIMEOUT = new TimeValue(30, TimeUnit.MINUTES);
	private static final TimeValue JOB_SERVICE_DELETE_TIMEOUT = new TimeValue(2, TimeUnit.HOURS);
	private static final TimeValue FILE_SERVICE_DELETE_TIMEOUT = new TimeValue(2, TimeUnit.HOURS);

	/**
	 * Lookups such as media types, file extensions, job creation for an uploaded file and deletes.
	 */
	public TimeValue getShortTimeout() {
		return SHORT_TIMEOUT;
	}

	public TimeValue getUploadTimeout() {
		return UPLOAD_TIMEOUT;
	}

	public TimeValue getDownloadTimeout() {
		return DOWNLOAD_TIMEOUT;
	}

	/**
	 * After this time the service cancels a job that is not done, so nobody waits longer for one.
	 */
	public TimeValue getJobServiceCancelTimeout() {
		return JOB_SERVICE_CANCEL_TIMEOUT;
	}

	/**
	 * After this time the service deletes a job that was not deleted.
	 */
	public TimeValue getJobServiceDeleteTimeout() {
		return JOB_SERVICE_DELETE_TIMEOUT;
	}

	/**
	 * After this time the service deletes an uploaded file that was not deleted.
	 */
	public TimeValue getFileServiceDeleteTimeout() {
		return FILE_SERVICE_DELETE_TIMEOUT;
	}

	public static final class TimeValue {
		private final long time;
		private final TimeUnit unit;

		public TimeValue(final long time, final TimeUnit unit) {
			this.time = time;
			this.unit = unit;
		}

		public long time() {
			return time;
		}

		public TimeUnit unit() {
			return unit;
		}

		public Duration toDuration() {
			return Duration.ofMillis(unit.toMillis(time));
		}

		@Override
		public String toString() {
			return time + " " + unit;
		}
	}
}
