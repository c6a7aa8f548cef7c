/*
 * Lifecycle states of a job; isDone is true only for SUCCESS, ERROR and CANCELED, so a PAUSED job
 * is not done.
 */
package de.jallavia.qetcher.client.model.v1;

public enum JobState {
	INITIALIZING,
	WAITING,
	IN_PROGRESS,
	SUCCESS,
	ERROR,
	CANCELED,
	PAUSED;

	public boolean isDone() {
		return this == SUCCESS || this == ERROR || this == CANCELED;
	}
}
