/*
 * Read-only wrapper exposing a list of jobs as one value.
 */
package de.jallavia.qetcher.client.model.v1;

import java.util.List;

public interface Jobs {
	List<Job> getJobs();
}
