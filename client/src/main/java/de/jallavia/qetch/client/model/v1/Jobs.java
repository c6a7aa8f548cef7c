/*
 * Wraps a list of jobs as a single model object.
 */
package de.jallavia.qetch.client.model.v1;

import java.util.List;

public interface Jobs {
	List<Job> getJobs();
}
