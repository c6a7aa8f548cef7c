/*
 * Mutable fluent builder for Job values, also used to derive a changed copy of an existing job.
 * Each setter stores its argument and returns this builder, build() passes the whole builder to
 * JobImpl, and getters expose the collected fields. List and map setters copy their input into a
 * new ArrayList or HashMap and turn null or empty input into null, so a stored collection is
 * either null or non-empty. The with methods add one entry and create the collection on first use.
 * Call order matters: error forces the state to ERROR, and withInputFile sets fromMediaType only
 * for the first file.
 */
package de.jallavia.qetcher.client.model.v1.builder;

import de.jallavia.qetcher.client.model.v1.ConversionFile;
import de.jallavia.qetcher.client.model.v1.Error;
import de.jallavia.qetcher.client.model.v1.Job;
import de.jallavia.qetcher.client.model.v1.JobState;
import de.jallavia.qetcher.client.model.v1.MediaType;
import de.jallavia.qetcher.client.model.v1.impl.JobImpl;

import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

public class JobBuilder {
	private String jobId;
	private String parentJobId;
	private String tenantId;
	private String nodeId;
	private String converterId;
	/**
	 * Stays 0 when never set.
	 */
	private int priority;
	private MediaType fromMediaType;
	private List<String> inputFileIds;
	private MediaType toMediaType;
	private List<String> resultFileIds;
	private JobState state;
	private Error error;
	private Map<String, String> properties;
	private Instant created;
	private Instant updated;
	private Duration estimatedRunTime;
	private String referrer;
	private Duration cancelTimeout;
	private Duration deleteTimeout;

	/**
	 * Copies every field of the given job but sets updated to the current time. error is applied
	 * before state, so a job with an error keeps its recorded state; swapping the two calls would
	 * force ERROR over any state whenever an error is present.
	 */
	public static JobBuilder of(Job job) {
		return new JobBuilder()
			.jobId(job.getJobId())
			.parentJobId(job.getParentJobId())
			.tenantId(job.getTenantId())
			.nodeId(job.getNodeId())
			.converterId(job.getConverterId())
			.priority(job.getPriority())
			.fromMediaType(job.getFromMediaType())
			.inputFileIds(job.getInputFileIds())
			.toMediaType(job.getToMediaType())
			.resultFileIds(job.getResultFileIds())
			.error(job.getError())
			.state(job.getState())
			.properties(job.getProperties())
			.created(job.getCreated())
			.updated(Instant.now())
			.estimatedRunTime(job.getEstimatedRunTime())
			.referrer(job.getReferrer())
			.cancelTimeout(job.getCancelTimeout())
			.deleteTimeout(job.getDeleteTimeout());
	}

	public JobBuilder jobId(String jobId) {
		this.jobId = jobId;
		return this;
	}

	public JobBuilder parentJobId(String parentJobId) {
		this.parentJobId = parentJobId;
		return this;
	}

	public JobBuilder tenantId(String tenantId) {
		this.tenantId = tenantId;
		return this;
	}

	public JobBuilder nodeId(String nodeId) {
		this.nodeId = nodeId;
		return this;
	}

	public JobBuilder converterId(String converterId) {
		this.converterId = converterId;
		return this;
	}

	public JobBuilder priority(int priority) {
		this.priority = priority;
		return this;
	}

	public JobBuilder fromMediaType(MediaType fromMediaType) {
		this.fromMediaType = fromMediaType;
		return this;
	}

	/**
	 * Maps each file to its ID and delegates to inputFileIds, so null or empty input clears the
	 * list; fromMediaType is left untouched.
	 */
	public JobBuilder inputFiles(List<ConversionFile> inputFiles) {
		if (inputFiles == null || inputFiles.isEmpty()) {
			return inputFileIds(null);
		}

		return inputFileIds(inputFiles.stream()
			.map(ConversionFile::getFileId)
			.collect(Collectors.toList()));
	}

	public JobBuilder inputFileIds(List<String> inputFileIds) {
		if (inputFileIds == null || inputFileIds.isEmpty()) {
			this.inputFileIds = null;
		} else {
			// The copy is a modifiable list, so withInputFileId can add to it even when the caller
			// passed an immutable list, and later changes to the caller's list do not reach the
			// builder.
			this.inputFileIds = new ArrayList<>(inputFileIds);
		}
		return this;
	}

	public JobBuilder withInputFile(ConversionFile inputFile) {
		Objects.requireNonNull(inputFile);
		// Only the first input file sets fromMediaType: adding file A and then file B leaves it at
		// A's type.
		if (inputFileIds == null || inputFileIds.isEmpty()) {
			fromMediaType(inputFile.getMediaType());
		}
		return withInputFileId(inputFile.getFileId());
	}

	public JobBuilder withInputFileId(String inputFileId) {
		if (inputFileIds == null) {
			// singletonList is immutable, but inputFileIds copies it into an ArrayList, so the
			// next call can still add to it.
			return inputFileIds(Collections.singletonList(inputFileId));
		} else if (!inputFileIds.contains(inputFileId)) {
			inputFileIds.add(inputFileId);
		}
		return this;
	}

	public JobBuilder toMediaType(MediaType toMediaType) {
		this.toMediaType = toMediaType;
		return this;
	}

	/**
	 * Maps each file to its ID; null or empty input clears resultFileIds.
	 */
	public JobBuilder resultFiles(List<ConversionFile> resultFiles) {
		if (resultFiles == null || resultFiles.isEmpty()) {
			resultFileIds = null;
			return this;
		}

		return resultFileIds(resultFiles.stream()
			.map(ConversionFile::getFileId)
			.collect(Collectors.toList()));
	}

	public JobBuilder resultFileIds(List<String> resultFileIds) {
		if (resultFileIds == null || resultFileIds.isEmpty()) {
			this.resultFileIds = null;
		} else {
			this.resultFileIds = new ArrayList<>(resultFileIds);
		}
		return this;
	}

	/**
	 * Creates a modifiable list on first use; repeated IDs are skipped and insertion order is
	 * kept.
	 */
	public JobBuilder withResultFileId(String resultFileId) {
		if (this.resultFileIds == null) {
			this.resultFileIds = new ArrayList<>();
			this.resultFileIds.add(resultFileId);
		} else if (!this.resultFileIds.contains(resultFileId)) {
			this.resultFileIds.add(resultFileId);
		}
		return this;
	}

	public JobBuilder state(JobState state) {
		this.state = state;
		return this;
	}

	/**
	 * A non-null error forces the state to ERROR, which a later state call can still overwrite;
	 * passing null clears the error and leaves the state as it was.
	 */
	public JobBuilder error(Error error) {
		if (error != null) {
			state(JobState.ERROR);
		}
		this.error = error;
		return this;
	}

	/**
	 * The HashMap copy lets withProperty add to it; null or empty input clears the map.
	 */
	public JobBuilder properties(Map<String, String> properties) {
		if (properties == null || properties.isEmpty()) {
			this.properties = null;
		} else {
			this.properties = new HashMap<>(properties);
		}
		return this;
	}

	/**
	 * Replaces any earlier value under the same name.
	 */
	public JobBuilder withProperty(String name, String value) {
		if (this.properties == null) {
			this.properties = new HashMap<>();
		}
		this.properties.put(name, value);
		return this;
	}

	public JobBuilder created(Instant created) {
		this.created = created;
		return this;
	}

	public JobBuilder updated(Instant updated) {
		this.updated = updated;
		return this;
	}

	public JobBuilder estimatedRunTime(Duration estimatedRunTime) {
		this.estimatedRunTime = estimatedRunTime;
		return this;
	}

	public JobBuilder referrer(String referrer) {
		this.referrer = referrer;
		return this;
	}

	public JobBuilder cancelTimeout(Duration cancelTimeout) {
		this.cancelTimeout = cancelTimeout;
		return this;
	}

	public JobBuilder deleteTimeout(Duration deleteTimeout) {
		this.deleteTimeout = deleteTimeout;
		return this;
	}

	public Job build() {
		return new JobImpl(this);
	}

	public String getJobId() {
		return jobId;
	}

	public String getParentJobId() {
		return parentJobId;
	}

	public String getTenantId() {
		return tenantId;
	}

	public String getNodeId() {
		return nodeId;
	}

	public String getConverterId() {
		return converterId;
	}

	public int getPriority() {
		return priority;
	}

	public MediaType getFromMediaType() {
		return fromMediaType;
	}

	/**
	 * Returns the internal list itself, or null when no IDs are set, so changing it changes this
	 * builder.
	 */
	public List<String> getInputFileIds() {
		return inputFileIds;
	}

	public MediaType getToMediaType() {
		return toMediaType;
	}

	public List<String> getResultFileIds() {
		return resultFileIds;
	}

	public JobState getState() {
		return state;
	}

	public Error getError() {
		return error;
	}

	public Map<String, String> getProperties() {
		return properties;
	}

	public Instant getCreated() {
		return created;
	}

	public Instant getUpdated() {
		return updated;
	}

	public Duration getEstimatedRunTime() {
		return estimatedRunTime;
	}

	public String getReferrer() {
		return referrer;
	}

	public Duration getCancelTimeout() {
		return cancelTimeout;
	}

	public Duration getDeleteTimeout() {
		return deleteTimeout;
	}
}
