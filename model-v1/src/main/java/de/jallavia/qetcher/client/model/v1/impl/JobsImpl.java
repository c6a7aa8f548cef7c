/*
 * Holds the jobs taken from a JobsBuilder, passed once through Lists.newImmutableList in the
 * constructor. getJobs returns that same stored list.
 */
package de.jallavia.qetcher.client.model.v1.impl;

import de.jallavia.micro.lists.Lists;
import de.jallavia.qetcher.client.model.v1.Job;
import de.jallavia.qetcher.client.model.v1.Jobs;
import de.jallavia.qetcher.client.model.v1.builder.JobsBuilder;

import java.util.List;

public class JobsImpl implements Jobs {
	private final List<Job> jobs;

	public JobsImpl(final JobsBuilder builder) {
		this.jobs = Lists.newImmutableList(builder.getJobs());
	}

	@Override
	public List<Job> getJobs() {
		return jobs;
	}
}
