/*
 * Checks that an ObjectMapper using QetcherJacksonAnnotationIntrospector and the Java time module
 * reads plain JSON into the model interfaces Job and ConversionFile, converting media type
 * strings, an enum name, an ISO timestamp, an ISO duration, a JSON number and a nested error
 * object into their model types.
 */
package de.jallavia.qetcher.client.model.v1.jackson;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;

import de.jallavia.qetcher.client.model.v1.ConversionFile;
import de.jallavia.qetcher.client.model.v1.Job;
import de.jallavia.qetcher.client.model.v1.JobState;
import de.jallavia.qetcher.client.model.v1.MediaTypes;

import java.math.BigInteger;
import java.util.Arrays;

import org.hamcrest.Matchers;
import org.junit.Assert;
import org.junit.Test;

public class QetcherJacksonAnnotationIntrospectorTest {
	/**
	 * JavaTimeModule is needed because Jackson's core has no deserializers for java.time types,
	 * and the JSON below holds an Instant in created and a Duration in cancelTimeout.
	 */
	private final ObjectMapper objectMapper = new ObjectMapper()
			.setAnnotationIntrospector(new QetcherJacksonAnnotationIntrospector())
			.registerModule(new JavaTimeModule());

	/**
	 * The interfaces have no annotations: the builders are found by name, and nested model types
	 * (the error) are read the same way.
	 */
	@Test
	public void readsJobAndConversionFileThroughBuilders() throws Exception {
		// "image/png; resolution=150" must come back as PNG carrying a resolution parameter,
		// "PT30S" is an ISO-8601 duration of 30 seconds, and the nested error has no errorId, so
		// it is read with that value missing.
		final Job job = objectMapper.readValue("{\"jobId\":\"j1\",\"tenantId\":\"t1\",\"inputFileIds\":[\"f1\"],"
				+ "\"fromMediaType\":\"application/pdf\",\"toMediaType\":\"image/png; resolution=150\","
				+ "\"state\":\"ERROR\",\"error\":{\"status\":\"422\",\"message\":\"broken\"},"
				+ "\"created\":\"2026-01-01T00:00:00Z\",\"cancelTimeout\":\"PT30S\"}", Job.class);
		Assert.assertThat(job.getJobId(), Matchers.is("j1"));
		Assert.assertThat(job.getInputFileIds(), Matchers.is(Arrays.asList("f1")));
		Assert.assertThat(job.getToMediaType(), Matchers.is(MediaTypes.PNG.withParameter("resolution", "150")));
		Assert.assertThat(job.getState(), Matchers.is(JobState.ERROR));
		Assert.assertThat(job.getError().getMessage(), Matchers.is("broken"));
		Assert.assertThat(job.getCancelTimeout().getSeconds(), Matchers.is(30L));

		// size is a JSON number that must become a BigInteger equal to 1234, and "application/pdf"
		// must equal the MediaTypes.PDF constant; this JSON has no updated value.
		final ConversionFile file = objectMapper.readValue("{\"fileId\":\"f1\",\"tenantId\":\"t1\",\"nodeIds\":[\"n1\"],"
				+ "\"mediaType\":\"application/pdf\",\"size\":1234,\"created\":\"2026-01-01T00:00:00Z\"}", ConversionFile.class);
		Assert.assertThat(file.getMediaType(), Matchers.is(MediaTypes.PDF));
		Assert.assertThat(file.getSize(), Matchers.is(BigInteger.valueOf(1234)));
		Assert.assertThat(file.getNodeIds(), Matchers.contains("n1"));
	}
}
