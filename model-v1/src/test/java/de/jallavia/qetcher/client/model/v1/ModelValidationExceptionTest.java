/*
 * Checks that a ModelValidationException created from a model class and a cause mentions the
 * class's simple name in its message and returns that same cause, once for Job and once for
 * ConversionFile.
 */
package de.jallavia.qetcher.client.model.v1;

import org.hamcrest.Matchers;
import org.junit.Assert;
import org.junit.Test;

public class ModelValidationExceptionTest {
	@Test
	public void constructorTest1() {
		final Exception cause = new Exception("CAUSE");
		final ModelValidationException e = new ModelValidationException(Job.class, cause);
		Assert.assertThat(e.getMessage(), Matchers.containsString(Job.class.getSimpleName()));
		Assert.assertThat(e.getCause(), Matchers.is(cause));
	}

	@Test
	public void constructorTest2() {
		final Exception cause = new Exception("CAUSE");
		final ModelValidationException e = new ModelValidationException(ConversionFile.class, cause);
		Assert.assertThat(e.getMessage(), Matchers.containsString(ConversionFile.class.getSimpleName()));
		Assert.assertThat(e.getCause(), Matchers.is(cause));
	}
}
