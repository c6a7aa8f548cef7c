package de.jallavia.qetcher.client.model.v1.jackson;

import com.fasterxml.jackson.databind.annotation.JsonPOJOBuilder;
import com.fasterxml.jackson.databind.introspect.AnnotatedClass;
import com.fasterxml.jackson.databind.introspect.JacksonAnnotationIntrospector;

import de.jallavia.qetcher.client.model.v1.V1;

import java.lang.annotation.Annotation;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>
 * Lets Jackson deserialize model classes via their builder classes.
 * </p>
 * <p>
 * For classes in the model package (or its sub packages) that have no
 * builder configured by annotations, we must do two things:
 * <ol>
 * <li>Find the builder class that is meant for instantiation: the class
 * {@code <model package>.builder.<simple name without "Impl">Builder}
 * (see {@link #findPOJOBuilder(AnnotatedClass)}).</li>
 * <li>Instruct Jackson how to use it: setters without prefix and
 * {@code build} as build method name (see
 * {@link #findPOJOBuilderConfig(AnnotatedClass)}).</li>
 * </ol>
 * </p>
 */
public class QetcherJacksonAnnotationIntrospector extends JacksonAnnotationIntrospector {
	private static final long serialVersionUID = 1L;

	private static final Logger LOG = LoggerFactory.getLogger(QetcherJacksonAnnotationIntrospector.class);

	// The package of all model classes
	private static final String MODEL_PACKAGE_NAME = V1.class.getPackage().getName();
	// The package prefix of all model classes, including sub packages
	private static final String MODEL_PACKAGE_SUB_PREFIX = MODEL_PACKAGE_NAME + ".";
	// The builder package
	private static final String MODEL_BUILDER_PACKAGE = MODEL_PACKAGE_SUB_PREFIX + "builder.";


	@Override
	public Class<?> findPOJOBuilder(final AnnotatedClass ac) {

		// A builder configured by annotations always wins. The naming convention is only a
		// fallback for model classes.
		Class<?> builder = super.findPOJOBuilder(ac);
		if (builder == null && isModelPackageClass(ac)) {
			final String builderClassName = getBuilderClassName(ac);
			try {
				// Loads through the model class's own class loader. A missing builder is not an
				// error: it is logged, and null means no builder.
				builder = ac.getRawType().getClassLoader().loadClass(builderClassName);
			} catch (final ClassNotFoundException e) {
				LOG.debug("Builder class not found: {}", builderClassName, e);
			}
		}

		if (builder == null) {
			LOG.debug("No builder found for {}", ac.getRawType());
		} else {
			LOG.debug("Using builder {} for {}", builder, ac.getRawType());
		}

		return builder;
	}

	/**
	 * Uses only the simple name, so the sub package is dropped: model.v1.impl.JobImpl maps to
	 * model.v1.builder.JobBuilder.
	 */
	private String getBuilderClassName(final AnnotatedClass ac) {
		String simpleClassName = ac.getRawType().getSimpleName();
		if (simpleClassName.endsWith("Impl")) {
			simpleClassName = simpleClassName.substring(0, simpleClassName.length() - "Impl".length());
		}
		return MODEL_BUILDER_PACKAGE + simpleClassName + "Builder";
	}

	private static final JsonPOJOBuilder DEFAULT_POJO_BUILDER = new JsonPOJOBuilder() {
		@SuppressWarnings("unchecked")
		@Override
		public Class<? extends Annotation> annotationType() {
			return this.getClass();
		}

		@Override
		public String withPrefix() {
			return "";
		}

		@Override
		public String buildMethodName() {
			return "build";
		}

	};

	@Override
	public JsonPOJOBuilder.Value findPOJOBuilderConfig(final AnnotatedClass ac) {
		JsonPOJOBuilder.Value value = super.findPOJOBuilderConfig(ac);
		// Same scope as the fallback in findPOJOBuilder, so builders found by convention get
		// matching configuration.
		if (value == null) {
			if (isModelPackageClass(ac)) {
				value = new JsonPOJOBuilder.Value(DEFAULT_POJO_BUILDER);
			}
		}
		return value;
	}

	private boolean isModelPackageClass(final AnnotatedClass ac) {
		final Package pakkage = ac.getRawType().getPackage();
		// Classes without a package are never treated as model classes.
		if (pakkage == null) {
			return false;
		}
		final String packageName = pakkage.getName();
		// The trailing dot in the prefix keeps a sibling such as a v10 package from matching.
		return packageName.equals(MODEL_PACKAGE_NAME) || packageName.startsWith(MODEL_PACKAGE_SUB_PREFIX);
	}
}
