/*
 * Job states; isDone is true for SUCCESS, ERROR and CANCELED, false for the rest, PAUSED included.
 */
package de.jallavia.qetch.client.model.v1;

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
