package de.jallavia.qetcher.client.model.v1;

import java.time.Duration;
import java.time.Instant;
import java.util.List;
import java.util.Map;

/**
 * One conversion job: input files of one media type converted to another, with its state, its
 * result files and, in state ERROR, the error.
 */
public interface Job {
	String getJobId();
	String getParentJobId();
	String getTenantId();
	String getNodeId();
	String getConverterId();
	int getPriority();
	MediaType getFromMediaType();
	List<String> getInputFileIds();
	MediaType getToMediaType();
	List<String> getResultFileIds();
	JobState getState();
	Error getError();
	Map<String, String> getProperties();
	Instant getCreated();
	Instant getUpdated();
	Duration getEstimatedRunTime();
	String getReferrer();
	Duration getCancelTimeout();
	Duration getDeleteTimeout();
}
