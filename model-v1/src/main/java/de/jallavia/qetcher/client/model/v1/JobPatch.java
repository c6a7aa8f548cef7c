/*
 * Read-only view of a partial job update that carries only a state.
 */
package de.jallavia.qetcher.client.model.v1;

public interface JobPatch {
	JobState getState();
}
