/*
 * Runs once per builder listed in BuilderClasses, with the builder's simple name as the test name.
 * Each run fills a builder with generated values and checks every getter of the built object
 * against them. It then converts the built object back through the builder's static of method and
 * checks the builder's getters the same way.
 */
package de.jallavia.qetcher.client.model.v1;

import java.lang.reflect.Method;
import java.lang.reflect.Type;
import java.util.Map;

import org.junit.Assert;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.Parameterized;

@RunWith(Parameterized.class)
public class BuilderTest {
	private final Class<?> builderClass;

	@Parameterized.Parameters(name="{1}")
	public static Iterable<Object[]> data() {
		return BuilderClasses.asTestParameters();
	}

	/**
	 * The description is used only for the test name and is not stored.
	 */
	public BuilderTest(final Class<?> builderClass, final String description) {
		this.builderClass = builderClass;
	}

	@Test
	public void test() throws ReflectiveOperationException {
		final BuilderClasses.TestInstanceBag<?, ?> builderBag = BuilderClasses.newTestInstance(builderClass);

		for (final Map.Entry<String, Type> e : builderBag.getPropertyTypes().entrySet()) {
			final String propertyName = e.getKey();

			final Object testValue = builderBag.getTestValues().get(propertyName);

			final Method getter = builderBag.getBuiltInstanceGetter(propertyName);

			final Object verifyValue = getter.invoke(builderBag.getBuiltInstance());

			Assert.assertEquals("Property '" + propertyName + "' in built object:", testValue, verifyValue);
		}

		// of must be static and take exactly the type that build() declares; the invoke passes
		// null as the receiver.
		final Method ofMethod = builderClass.getMethod("of", builderBag.getBuiltType());

		final Object builderFromBuilded = ofMethod.invoke(null, builderBag.getBuiltInstance());

		for (final Map.Entry<String, Type> e : builderBag.getPropertyTypes().entrySet()) {
			final String propertyName = e.getKey();

			// updated is excluded only from this second comparison; the built object's updated
			// value was already checked in the first loop.
			if ("updated".equals(propertyName)) {
				// skip
				continue;
			}
			final Object testValue = builderBag.getTestValues().get(propertyName);

			final Method getter = builderBag.getBuilderInstanceGetter(propertyName);

			final Object verifyValue = getter.invoke(builderFromBuilded);

			Assert.assertEquals("Property '" + propertyName + "' in builder from built object:", testValue, verifyValue);
		}
	}
}
