/*
 * Builds a job record with final fields from a JobBuilder and checks it before the constructor
 * returns. The constructor takes each builder value into a field and passes the two file-id lists
 * and the property map through the Lists and Maps helpers. It fills in the update time when the
 * builder has none, then calls validate, so any failed check reaches the caller as a
 * ModelValidationException naming Job. After construction the getters only hand back the stored
 * fields.
 */
package de.jallavia.qetcher.client.model.v1.impl;

import de.jallavia.micro.lists.Lists;
import de.jallavia.micro.maps.Maps;
import de.jallavia.qetcher.client.model.v1.Error;
import de.jallavia.qetcher.client.model.v1.Job;
import de.jallavia.qetcher.client.model.v1.JobState;
import de.jallavia.qetcher.client.model.v1.MediaType;
import de.jallavia.qetcher.client.model.v1.ModelValidationException;
import de.jallavia.qetcher.client.model.v1.builder.JobBuilder;

import java.time.Duration;
import java.time.Instant;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Pattern;

public class JobImpl implements Job {
	/**
	 * A property key must start with an ASCII letter or underscore, followed by any mix of
	 * letters, digits, underscore, hyphen and dot. For example "render.dpi-2" matches, while
	 * "2dpi" or "a b" do not.
	 */
	private static final Pattern PROPERTY_KEY_PATTERN = Pattern.compile("[a-z_A-Z][a-z_A-Z\\-\\.0-9]*");

	private final String jobId;
	private final String parentJobId;
	private final String tenantId;
	private final String nodeId;
	private final String converterId;
	private final int priority;
	private final MediaType fromMediaType;
	private final List<String> inputFileIds;
	private final MediaType toMediaType;
	private final List<String> resultFileIds;
	private final JobState state;
	private final Error error;
	private final Map<String, String> properties;
	private final Instant created;
	private final Instant updated;
	private final Duration estimatedRunTime;
	private final String referrer;
	private final Duration cancelTimeout;
	private final Duration deleteTimeout;

	public JobImpl(final JobBuilder builder) {
		this.jobId = builder.getJobId();
		this.parentJobId = builder.getParentJobId();
		this.tenantId = builder.getTenantId();
		this.nodeId = builder.getNodeId();
		this.converterId = builder.getConverterId();
		this.priority = builder.getPriority();
		this.fromMediaType = builder.getFromMediaType();
		this.inputFileIds = Lists.newImmutableList(builder.getInputFileIds());
		this.toMediaType = builder.getToMediaType();
		this.resultFileIds = Lists.newImmutableList(builder.getResultFileIds());
		this.state = builder.getState();
		this.error = builder.getError();
		this.properties = Maps.newImmutableMap(builder.getProperties());
		this.created = builder.getCreated();
		// A missing update time becomes the current instant, so the null check on updated in
		// validate cannot fail. Created gets no such default and must come from the builder.
		if (builder.getUpdated() == null) {
			this.updated = Instant.now();
		} else {
			this.updated = builder.getUpdated();
		}
		this.estimatedRunTime = builder.getEstimatedRunTime();
		this.referrer = builder.getReferrer();
		this.cancelTimeout = builder.getCancelTimeout();
		this.deleteTimeout = builder.getDeleteTimeout();
		// Validation runs only after every field is assigned, so it sees the final values,
		// including the defaulted update time. Any exception it raises, whether a null check or an
		// argument check, is wrapped so callers get one exception type that carries the original
		// cause.
		try {
			validate();
		} catch (final Exception e) {
			throw new ModelValidationException(Job.class, e);
		}
	}

	/**
	 * Rejects the job when a required field is null, the input file list is empty, the state is
	 * ERROR without an error, or a property key fails the key pattern. ParentJobId, nodeId,
	 * converterId, referrer and the three durations are not checked here.
	 */
	private void validate() {
		Objects.requireNonNull(jobId);
		Objects.requireNonNull(tenantId);
		Objects.requireNonNull(priority);
		Objects.requireNonNull(fromMediaType);
		Objects.requireNonNull(inputFileIds);
		if (inputFileIds.isEmpty()) {
			throw new IllegalArgumentException();
		}
		Objects.requireNonNull(toMediaType);
		Objects.requireNonNull(resultFileIds);
		Objects.requireNonNull(state);
		Objects.requireNonNull(properties);
		Objects.requireNonNull(created);
		Objects.requireNonNull(updated);

		// An error is required only in the ERROR state; other states accept one being present.
		if (error == null && state == JobState.ERROR) {
			throw new IllegalArgumentException("Job state is error, but error is not set");
		}

		// Stops at the first key that fails; the message names the pattern but not the key itself.
		for (final String propertyKey : properties.keySet()) {
			if (!PROPERTY_KEY_PATTERN.matcher(propertyKey).matches()) {
				throw new IllegalArgumentException("Illegal property key. Property keys must match the regular expression " +
						PROPERTY_KEY_PATTERN.pattern());
			}
		}
	}

	@Override
	public String getJobId() {
		return jobId;
	}

	@Override
	public String getParentJobId() {
		return parentJobId;
	}

	@Override
	public String getTenantId() {
		return tenantId;
	}

	@Override
	public String getNodeId() {
		return nodeId;
	}

	@Override
	public String getConverterId() {
		return converterId;
	}

	@Override
	public int getPriority() {
		return priority;
	}

	@Override
	public MediaType getFromMediaType() {
		return fromMediaType;
	}

	@Override
	public List<String> getInputFileIds() {
		return inputFileIds;
	}

	@Override
	public MediaType getToMediaType() {
		return toMediaType;
	}

	@Override
	public List<String> getResultFileIds() {
		return resultFileIds;
	}

	@Override
	public JobState getState() {
		return state;
	}

	@Override
	public Error getError() {
		return error;
	}

	@Override
	public Map<String, String> getProperties() {
		return properties;
	}

	@Override
	public Instant getCreated() {
		return created;
	}

	@Override
	public Instant getUpdated() {
		return updated;
	}

	@Override
	public Duration getEstimatedRunTime() {
		return estimatedRunTime;
	}

	@Override
	public String getReferrer() {
		return referrer;
	}

	@Override
	public Duration getCancelTimeout() {
		return cancelTimeout;
	}

	@Override
	public Duration getDeleteTimeout() {
		return deleteTimeout;
	}

	/**
	 * The text covers only the ids, priority, media types, properties, state and error. File ids,
	 * timestamps, durations and referrer are left out.
	 */
	@Override
	public String toString() {
		return "JobImpl{" +
				"jobId='" + jobId + '\'' +
				", parentJobId='" + parentJobId + '\'' +
				", tenantId='" + tenantId + '\'' +
				", nodeId='" + nodeId + '\'' +
				", converterId='" + converterId + '\'' +
				", priority=" + priority +
				", fromMediaType=" + fromMediaType +
				", toMediaType=" + toMediaType +
				", properties=" + properties +
				", state=" + state +
				", error=" + error +
				'}';
	}
}
