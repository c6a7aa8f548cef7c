package de.jallavia.qetcher.client.model.v1.jackson.xml.example;

import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.dataformat.xml.XmlMapper;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;

import de.jallavia.qetcher.client.model.v1.Builders;
import de.jallavia.qetcher.client.model.v1.Job;
import de.jallavia.qetcher.client.model.v1.JobState;
import de.jallavia.qetcher.client.model.v1.MediaTypes;
import de.jallavia.qetcher.client.model.v1.jackson.xml.QetcherJacksonXmlAnnotationIntrospector;

import java.time.Instant;

/**
 * Example: writes a finished job as XML through QetcherJacksonXmlAnnotationIntrospector and prints
 * it. The root element is "job" (from JobImpl), and list elements are singular, e.g. one
 * "resultFileId" element per result file.
 */
public class QetcherXmlExample {
	public static void main(final String[] args) throws Exception {
		final XmlMapper xmlMapper = new XmlMapper();
		xmlMapper.setAnnotationIntrospector(new QetcherJacksonXmlAnnotationIntrospector());
		xmlMapper.registerModule(new JavaTimeModule());
		xmlMapper.disable(SerializationFeature.WRITE_DATES_AS_TIMESTAMPS);
		xmlMapper.enable(SerializationFeature.INDENT_OUTPUT);

		final Job job = Builders.job()
				.jobId("job-1")
				.tenantId("tenant-1")
				.withInputFileId("file-1")
				.fromMediaType(MediaTypes.PDF)
				.toMediaType(MediaTypes.PNG.withParameter("resolution", "150"))
				.withResultFileId("file-2")
				.withResultFileId("file-3")
				.state(JobState.SUCCESS)
				.created(Instant.now())
				.build();

		System.out.println(xmlMapper.writeValueAsString(job));
	}
}
