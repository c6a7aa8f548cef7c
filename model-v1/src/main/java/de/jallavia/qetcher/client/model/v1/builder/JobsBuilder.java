/*
 * Collects the list of jobs that JobsImpl is built from; of starts from an existing Jobs so its
 * list can be replaced before building again.
 */
package de.jallavia.qetcher.client.model.v1.builder;

import de.jallavia.qetcher.client.model.v1.Job;
import de.jallavia.qetcher.client.model.v1.Jobs;
import de.jallavia.qetcher.client.model.v1.impl.JobsImpl;

import java.util.List;

/**
 * Mutable builder with no checks in its setters.
 */
public class JobsBuilder {

	/**
	 * Kept as passed, null included; nothing here copies it.
	 */
	private List<Job> jobs;

	public static JobsBuilder of(Jobs jobs) {
		return new JobsBuilder()
			.jobs(jobs.getJobs());
	}

	public List<Job> getJobs() {
		return jobs;
	}
	public JobsBuilder jobs(List<Job> jobs) {
		this.jobs = jobs;
		return this;
	}

	public Jobs build() {
		return new JobsImpl(this);
	}
}
