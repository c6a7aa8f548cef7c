/*
 * Supplies reflective fixtures for the model builders listed in BUILDER_CLASSES. newTestInstance
 * creates a builder and treats each of its non-static, non-transient fields as a property. It
 * fills each property through the builder's same-named setter with a value from getTestValue,
 * calls build, and returns everything in a TestInstanceBag. getTestValue draws most values from
 * one static counter shared by all calls. It recurses into newTestInstance for nested model types
 * from the same package. The bag's getter lookup lets tests compare the values they set against
 * what the built object and the builder report.
 */
package de.jallavia.qetcher.client.model.v1;

import de.jallavia.qetcher.client.model.v1.builder.AvailabilityBuilder;
import de.jallavia.qetcher.client.model.v1.builder.AvailableConversionBuilder;
import de.jallavia.qetcher.client.model.v1.builder.AvailableConversionsBuilder;
import de.jallavia.qetcher.client.model.v1.builder.AvailableNodeBuilder;
import de.jallavia.qetcher.client.model.v1.builder.AvailableNodesBuilder;
import de.jallavia.qetcher.client.model.v1.builder.ConversionBuilder;
import de.jallavia.qetcher.client.model.v1.builder.ConversionFileBuilder;
import de.jallavia.qetcher.client.model.v1.builder.ConversionFilesBuilder;
import de.jallavia.qetcher.client.model.v1.builder.ErrorBuilder;
import de.jallavia.qetcher.client.model.v1.builder.JobBuilder;
import de.jallavia.qetcher.client.model.v1.builder.JobsBuilder;
import de.jallavia.qetcher.client.model.v1.builder.NodeAddressBuilder;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.math.BigInteger;
import java.time.Duration;
import java.time.Instant;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ThreadLocalRandom;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.Assert;
import org.mockito.Mockito;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BuilderClasses {
	private static final Logger LOG = LoggerFactory.getLogger(BuilderClasses.class);

	/**
	 * Builders covered by stream and asTestParameters; a builder not listed here is never
	 * exercised by the parameterized test.
	 */
	private static final Class<?>[] BUILDER_CLASSES = new Class<?>[] {
			AvailabilityBuilder.class,
			AvailableConversionBuilder.class,
			AvailableConversionsBuilder.class,
			AvailableNodeBuilder.class,
			AvailableNodesBuilder.class,
			ConversionBuilder.class,
			ConversionFileBuilder.class,
			ConversionFilesBuilder.class,
			ErrorBuilder.class,
			JobBuilder.class,
			JobsBuilder.class,
			NodeAddressBuilder.class,
	};

	/**
	 * Fixed instance returned for every ConversionFile-typed property, so those properties get a
	 * known value instead of a recursively built one.
	 */
	private static final ConversionFile testConversionFile = Builders.conversionFile()
			.fileId("file-0")
			.tenantId("tenant-0")
			.created(Instant.now())
			.updated(Instant.now())
			.mediaType(MediaTypes.PDF)
			.size(BigInteger.valueOf(15000))
			.withNodeId("node-0")
			.build();

	/**
	 * Fixed instance returned for Job-typed properties; it reads testConversionFile's id, which
	 * works because static initializers run in textual order and testConversionFile is assigned
	 * first.
	 */
	private static final Job testJob = Builders.job()
			.jobId("job-0")
			.tenantId("tenant-0")
			.created(Instant.now())
			.updated(Instant.now())
			.withInputFileId(testConversionFile.getFileId())
			.fromMediaType(MediaTypes.PDF)
			.toMediaType(MediaTypes.TXT)
			.state(JobState.WAITING)
			.build();

	public static Stream<Class<?>> stream() {
		return Arrays.stream(BUILDER_CLASSES);
	}

	/**
	 * Each parameter row is {builder class, simple name}; the name is the second element so the
	 * test's name pattern {1} displays it.
	 */
	public static Iterable<Object[]> asTestParameters() {
		return stream().map(clazz -> new Object[] { clazz, describe(clazz) }).collect(Collectors.toList());
	}

	private static Object describe(final Class<?> clazz) {
		return clazz.getSimpleName();
	}

	/**
	 * Holds one builder, the property map read from its fields, the values set on it, and the
	 * object its build() returned, so a test can compare inputs with both sides.
	 */
	public static class TestInstanceBag<BuilderT, BuiltT> {

		private final Class<BuilderT> builderClass;
		private final BuilderT builderInstance;
		private final Map<String, Type> propertyTypes;
		private final Map<String, Object> testValues;
		private final Class<BuiltT> builtType;
		private final BuiltT builtInstance;

		public TestInstanceBag(final Class<BuilderT> builderClass,
				final BuilderT builderInstance,
				final Map<String, Type> propertyTypes,
				final Map<String, Object> testValues,
				final Class<BuiltT> builtType,
				final BuiltT builtInstance) {
			this.builderClass = builderClass;
			this.builderInstance = builderInstance;
			this.propertyTypes = propertyTypes;
			this.testValues = testValues;
			this.builtType = builtType;
			this.builtInstance = builtInstance;
		}

		public Class<BuilderT> getBuilderClass() {
			return builderClass;
		}

		public BuilderT getBuilderInstance() {
			return builderInstance;
		}

		public Map<String, Type> getPropertyTypes() {
			return propertyTypes;
		}

		public Map<String, Object> getTestValues() {
			return testValues;
		}

		public Class<BuiltT> getBuiltType() {
			return builtType;
		}

		public BuiltT getBuiltInstance() {
			return builtInstance;
		}

		public Method getBuilderInstanceGetter(final String propertyName) throws NoSuchMethodException {
			return getGetter(builderInstance, propertyName);
		}

		public Method getBuiltInstanceGetter(final String propertyName) throws NoSuchMethodException {
			return getGetter(builtInstance, propertyName);
		}

		/**
		 * Derives the bean getter name by upper-casing the first letter, e.g. property fileId
		 * gives getFileId, then falls back to isFileId for boolean-style getters.
		 */
		private static Method getGetter(final Object o, final String propertyName) throws NoSuchMethodException {
			final String methodNameSuffix = propertyName.substring(0, 1).toUpperCase() + propertyName.substring(1);
			try {
				return o.getClass().getMethod("get" + methodNameSuffix);
			} catch (final NoSuchMethodException e) {
				try {
					return o.getClass().getMethod("is" + methodNameSuffix);
				} catch (final NoSuchMethodException e2) {
					// When neither name exists, the get-lookup failure is rethrown with the
					// is-lookup failure attached as suppressed, so both attempted names appear in
					// the trace.
					e.addSuppressed(e2);
					throw e;
				}
			}
		}
	}

	/**
	 * Requires a no-argument constructor on the builder and a one-argument method named exactly
	 * like each field; a missing one surfaces as a ReflectiveOperationException.
	 */
	@SuppressWarnings("unchecked")
	public static <BuilderT, BuiltT> TestInstanceBag<BuilderT, BuiltT> newTestInstance(final Class<BuilderT> builderClass)
			throws ReflectiveOperationException {
		final Map<String, Type> propertyTypes = new HashMap<>();

		final BuilderT builder = builderClass.getDeclaredConstructor().newInstance();

		// Only declared fields are read, so fields inherited from a superclass of the builder are
		// not treated as properties.
		for (final Field field : builder.getClass().getDeclaredFields()) {
			if (!Modifier.isStatic(field.getModifiers()) && !Modifier.isTransient(field.getModifiers())) {
				final Type type = field.getGenericType();
				propertyTypes.put(field.getName(), type);
			}
		}

		final Map<String, Object> testValues = new HashMap<>();

		for (final Map.Entry<String, Type> e : propertyTypes.entrySet()) {
			final String propertyName = e.getKey();
			final Type type = e.getValue();
			Class<?> clazz;
			Object testValue;
			// Generic fields may only be exactly List, Set or Map; a subtype such as ArrayList
			// fails the assertion, and any other generic raw type fails with NYI. Type arguments
			// are cast to Class, so a nested generic like List<List<X>> throws ClassCastException.
			if (type instanceof ParameterizedType) {
				final ParameterizedType pt = (ParameterizedType) type;
				clazz = (Class<?>) pt.getRawType();

				if (List.class.isAssignableFrom(clazz)) {
					Assert.assertTrue("Type: " + type, List.class == clazz);
					final ArrayList<Object> l = new ArrayList<>();
					// Collections get 1 to 3 elements: nextInt(3) yields 0 to 2, plus one.
					final int size = ThreadLocalRandom.current().nextInt(3) + 1;
					for (int i = 0; i < size; i++) {
						l.add(getTestValue(propertyName, (Class<?>) pt.getActualTypeArguments()[0]));
					}
					testValue = l;
				} else if (Set.class.isAssignableFrom(clazz)) {
					Assert.assertTrue("Type: " + type, Set.class == clazz);
					final HashSet<Object> l = new HashSet<>();
					final int size = ThreadLocalRandom.current().nextInt(3) + 1;
					for (int i = 0; i < size; i++) {
						l.add(getTestValue(propertyName, (Class<?>) pt.getActualTypeArguments()[0]));
					}
					testValue = l;
				} else if (Map.class.isAssignableFrom(clazz)) {
					Assert.assertTrue("Type: " + type, Map.class == clazz);
					final Map<Object, Object> m = new HashMap<>();
					final int size = ThreadLocalRandom.current().nextInt(3) + 1;
					for (int i = 0; i < size; i++) {
						m.put(
								getTestValue(propertyName, (Class<?>) pt.getActualTypeArguments()[0]),
								getTestValue(propertyName, (Class<?>) pt.getActualTypeArguments()[1]));
					}
					testValue = m;
				} else {
					Assert.fail("NYI: " + type);
					testValue = null;
				}
			} else {
				// Non-generic field: its declared class serves both for choosing the value and for
				// the setter lookup.
				clazz = (Class<?>) type;
				testValue = getTestValue(propertyName, clazz);
			}

			testValues.put(propertyName, testValue);
			// The setter is looked up by the raw class, e.g. List.class for a List<String> field,
			// matching the erased parameter type.
			setValue(builder, propertyName, clazz, testValue);
		}

		// The built type is taken from build()'s declared return type, which BuilderTest later
		// uses to find the static of method.
		final Method buildMethod = builderClass.getMethod("build");
		final Class<BuiltT> builtType = (Class<BuiltT>) buildMethod.getReturnType();
		final BuiltT builtInstance = (BuiltT) buildMethod.invoke(builder);

		return new TestInstanceBag<>(builderClass, builder, propertyTypes, testValues, builtType, builtInstance);
	}

	private static void setValue(final Object builder, final String propertyName, final Class<?> propertyType, final Object value)
			throws ReflectiveOperationException {
		builder.getClass().getMethod(propertyName, propertyType).invoke(builder, value);
	}

	/**
	 * Counter advanced by most getTestValue branches; it persists across builders and test cases
	 * in the same JVM, so exact values depend on call order.
	 */
	private static long nextTestValue = 0L;

	private static Object getTestValue(final String propertyName, final Class<?> clazz) throws ReflectiveOperationException {
		// Properties named clusterId always get the same fixed string, whatever their declared
		// type, and leave the counter unchanged.
		if ("clusterId".equals(propertyName)) {
			return "cluster-id";
		}

		if (clazz.isEnum()) {
			final Object[] constants = clazz.getEnumConstants();
			// The cast binds to the incremented counter before the modulo: counter 4 and three
			// constants give 5 % 3 = 2, the third constant.
			return constants[(int) ++nextTestValue % constants.length];
		}

		// Strings recurse through the Long branch, so with the counter at 6 the result is "str7".
		if (clazz == String.class) {
			return "str" + getTestValue(propertyName, Long.class);
		}

		// Booleans alternate with the counter's parity: after incrementing, an even value gives
		// true.
		if (clazz == Boolean.class || clazz == Boolean.TYPE) {
			return ++nextTestValue % 2 == 0;
		}

		if (clazz == Integer.class || clazz == Integer.TYPE) {
			return (int) ++nextTestValue;
		}

		if (clazz == Long.class || clazz == Long.TYPE) {
			return ++nextTestValue;
		}

		if (clazz == Duration.class) {
			return Duration.ofHours(++nextTestValue);
		}

		// Instants come from the clock rather than the counter, though the counter still advances
		// by one.
		if (clazz == Instant.class) {
			nextTestValue++;
			return Instant.now();
		}

		if (clazz == OffsetDateTime.class) {
			// The counter is read as milliseconds since the epoch, so counter 9 gives an instant
			// 10 ms after the epoch, at offset UTC.
			return OffsetDateTime.ofInstant(new Date(++nextTestValue).toInstant(), ZoneId.of("Z"));
		}

		// BigInteger and MediaType use post-increment and return the counter's current value;
		// after a Long of 5, the next BigInteger is also 5.
		if (clazz == BigInteger.class) {
			return BigInteger.valueOf(nextTestValue++);
		}

		if (clazz == MediaType.class) {
			return new MediaType("application", "x-" + nextTestValue++);
		}

		if (clazz == Job.class) {
			return testJob;
		}

		if (clazz == ConversionFile.class) {
			return testConversionFile;
		}

		// Any other class from the model package is built recursively by its own builder, found by
		// appending Builder to its simple name in the builder package, e.g. NodeAddress becomes
		// NodeAddressBuilder; that builder's properties are filled the same way.
		if (clazz.getPackage().equals(Job.class.getPackage())) {
			final String builderClassName = JobBuilder.class.getPackage().getName() + "." + clazz.getSimpleName() + "Builder";
			final Class<?> builderClass = Class.forName(builderClassName);
			return newTestInstance(builderClass).getBuiltInstance();
		}

		// Fallback for any other type: logs a warning naming the class and returns a Mockito mock
		// of it.
		LOG.warn("Producing pure mock for {}", clazz);
		return Mockito.mock(clazz);
	}
}
