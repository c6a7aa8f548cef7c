/*
 * Checks the XML that XmlMapper writes for a built job once
 * QetcherJacksonXmlAnnotationIntrospector is set. The test looks at the root element name and its
 * namespace. It also checks that each list entry is written as its own element with the singular
 * name.
 */
package de.jallavia.qetcher.client.model.v1.jackson.xml;

import com.fasterxml.jackson.dataformat.xml.XmlMapper;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;

import de.jallavia.qetcher.client.model.v1.Builders;
import de.jallavia.qetcher.client.model.v1.JobState;
import de.jallavia.qetcher.client.model.v1.MediaTypes;

import java.time.Instant;

import org.hamcrest.Matchers;
import org.junit.Assert;
import org.junit.Test;

public class QetcherJacksonXmlAnnotationIntrospectorTest {
	/**
	 * JobImpl is written as "job" in the Qetcher namespace, and each entry of a list property gets
	 * the singular name.
	 */
	@Test
	public void rootWithoutImplAndSingularCollectionNames() throws Exception {
		final XmlMapper xmlMapper = new XmlMapper();
		xmlMapper.setAnnotationIntrospector(new QetcherJacksonXmlAnnotationIntrospector());
		// The job holds an Instant, which needs the Java time module to be written.
		xmlMapper.registerModule(new JavaTimeModule());

		final String xml = xmlMapper.writeValueAsString(Builders.job()
				.jobId("j1")
				.tenantId("t1")
				.withInputFileId("f1")
				.fromMediaType(MediaTypes.PDF)
				.toMediaType(MediaTypes.TXT)
				.withResultFileId("r1")
				.withResultFileId("r2")
				.state(JobState.SUCCESS)
				.created(Instant.now())
				.build());

		// The root is named "job" with the namespace as default, not after the implementation
		// class.
		Assert.assertThat(xml, Matchers.startsWith("<job xmlns=\"http://xml-namespace.example/xml/qetcher\">"));
		Assert.assertThat(xml, Matchers.containsString("<resultFileId>r1</resultFileId><resultFileId>r2</resultFileId>"));
		Assert.assertThat(xml, Matchers.containsString("<inputFileId>f1</inputFileId>"));
		// No wrapper element with the plural name surrounds the entries.
		Assert.assertThat(xml, Matchers.not(Matchers.containsString("resultFileIds")));
	}
}
