/*
 * Checks how DLToolImpl splits an internal portal URI into path segments and query parameters,
 * building each URI with URI.create and comparing the result with Hamcrest matchers.
 */
package de.jallavia.qetcher.liferay.client.impl.abstraction;

import java.net.URI;
import java.util.HashMap;
import java.util.Map;

import org.hamcrest.Matchers;
import org.junit.Assert;
import org.junit.Test;

public class DLToolImplTest {
	/**
	 * The first path segment (documents, image) is dropped; parameters are decoded after the
	 * query is split, so an encoded '&' stays in its value.
	 */
	@Test
	public void parsesPathAndQueryOfInternalUris() {
		final DLToolImpl dlTool = new DLToolImpl();

		Assert.assertThat(dlTool.getPathArray(URI.create("https://portal/documents/10/20/a%20b.pdf")),
				Matchers.arrayContaining("10", "20", "a b.pdf"));
		Assert.assertThat(dlTool.getPathArray(URI.create("https://portal/image/company_logo?img_id=5")),
				Matchers.arrayContaining("company_logo"));
		// A URI with only the first segment left and nothing after it gives null rather than an
		// empty array.
		Assert.assertThat(dlTool.getPathArray(URI.create("https://portal/documents")), Matchers.nullValue());

		final Map<String, String> expected = new HashMap<>();
		expected.put("a", "1");
		expected.put("b", "");
		expected.put("c", "");
		expected.put("d", "e&f g");
		expected.put("version", "1.0=x");
		// A name without '=' maps to an empty value, the pair "=x" with an empty name is left out,
		// and a value is cut only at its first '=', so "1.0=x" stays whole.
		Assert.assertThat(dlTool.getParameters(URI.create("https://portal/documents/1/2/x?a=1&b&=x&c=&d=e%26f+g&version=1.0=x")),
				Matchers.equalTo(expected));
		// Without a query the result is an empty map, not null.
		Assert.assertThat(dlTool.getParameters(URI.create("https://portal/documents/1/2/x")).isEmpty(), Matchers.is(true));
	}
}
