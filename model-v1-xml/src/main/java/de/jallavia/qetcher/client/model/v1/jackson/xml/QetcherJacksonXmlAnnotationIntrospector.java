/*
 * Customises Jackson's XML annotation lookup so unannotated model classes still get a root element
 * name and a fixed default namespace, and collection or array properties with plural names are
 * written under singular element names. The overrides fall back to the superclass result and only
 * fill in values when no annotation supplies one.
 */
package de.jallavia.qetcher.client.model.v1.jackson.xml;

import com.fasterxml.jackson.databind.PropertyName;
import com.fasterxml.jackson.databind.PropertyNamingStrategy;
import com.fasterxml.jackson.databind.cfg.MapperConfig;
import com.fasterxml.jackson.databind.introspect.Annotated;
import com.fasterxml.jackson.databind.introspect.AnnotatedClass;
import com.fasterxml.jackson.databind.introspect.AnnotatedField;
import com.fasterxml.jackson.databind.introspect.AnnotatedMethod;
import com.fasterxml.jackson.dataformat.xml.JacksonXmlAnnotationIntrospector;

import java.util.Collection;

public class QetcherJacksonXmlAnnotationIntrospector extends JacksonXmlAnnotationIntrospector {
	private static final long serialVersionUID = 1L;

	private static final String QETCHER_NAMESPACE = "http://xml-namespace.example/xml/qetcher";

	public QetcherJacksonXmlAnnotationIntrospector() {
		// Passing false turns off Jackson's default wrapper element around collections, so each
		// entry appears directly under the singular property name.
		super(false);
	}

	@Override
	public PropertyName findRootName(final AnnotatedClass ac) {
		PropertyName rootName = super.findRootName(ac);
		// Only when no annotation gives a root name is one derived from the simple class name,
		// always in the shared namespace.
		if(rootName == null) {
			String localName = ac.getRawType().getSimpleName();

			if(localName.length() > 1) {
				localName = localName.substring(0, 1).toLowerCase() + localName.substring(1);
			}

			// Lowercasing first leaves the suffix intact, so "OrderImpl" becomes "orderImpl" and
			// then "order"; a class named exactly "Impl" stays "impl".
			if(localName.length() > "Impl".length() && localName.endsWith("Impl")) {
				// Strip the Impl suffix
				localName = localName.substring(0, localName.length() - "Impl".length());
			}

			rootName = PropertyName.construct(localName, QETCHER_NAMESPACE);
		}
		return rootName;
	}

	@Override
	public String findNamespace(final Annotated ann) {
		String namespace = super.findNamespace(ann);
		// Elements and attributes without an explicit namespace fall into the shared namespace.
		if(namespace == null) {
			namespace = QETCHER_NAMESPACE;
		}
		return namespace;
	}

	// Collection-typed properties with a plural name are named in singular form
	public Object findNamingStrategy(final AnnotatedClass ac) {
		// A new strategy object is created on each call and holds no state.
		return new PropertyNamingStrategy() {
			private static final long serialVersionUID = 1L;

			@Override
			public String nameForField(final MapperConfig<?> config, final AnnotatedField field, final String defaultName) {
				if(isPlural(field.getRawType(), defaultName)) {
					return getSingular(defaultName);
				}

				return super.nameForField(config, field, defaultName);
			}

			@Override
			public String nameForGetterMethod(final MapperConfig<?> config, final AnnotatedMethod method,
					final String defaultName) {
				if(isPlural(method.getRawReturnType(), defaultName)) {
					return getSingular(defaultName);
				}

				return super.nameForGetterMethod(config, method, defaultName);
			}

			@Override
			public String nameForSetterMethod(final MapperConfig<?> config, final AnnotatedMethod method,
					final String defaultName) {
				// The first parameter's type decides, so for a setter taking a list "setItems"
				// yields "item".
				if(isPlural(method.getRawParameterType(0), defaultName)) {
					return getSingular(defaultName);
				}

				return super.nameForSetterMethod(config, method, defaultName);
			}

			private boolean isPlural(final Class<?> clazz, final String defaultName) {
				return isCollection(clazz)
						&& defaultName.length() > 1
						&& defaultName.endsWith("s");
			}

			private String getSingular(final String defaultName) {
				// "categories" becomes "category"; otherwise only the trailing "s" is dropped, so
				// "items" becomes "item".
				if(defaultName.endsWith("ies")) {
					return defaultName.substring(0, defaultName.length() - 3) + "y";
				}

				return defaultName.substring(0, defaultName.length() - 1);
			}

			private boolean isCollection(final Class<?> clazz) {
				return Collection.class.isAssignableFrom(clazz) || clazz.isArray();
			}
		};
	}
}
