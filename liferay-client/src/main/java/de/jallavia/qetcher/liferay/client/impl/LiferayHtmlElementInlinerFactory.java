/*
 * Builds an HTML element inliner from three parts: the default inline configuration, a loader that
 * turns a URI into document library contents, and a supplier of the current request's cookies.
 * Both the loader and the supplier look up the Liferay abstraction factory each time they run, not
 * when the inliner is built. They therefore follow whichever request and tools are current at that
 * moment.
 */
package de.jallavia.qetcher.liferay.client.impl;

import de.jallavia.qetcher.htmlinliner.Cookie;
import de.jallavia.qetcher.htmlinliner.HtmlElementInliner;
import de.jallavia.qetcher.htmlinliner.InternalResource;
import de.jallavia.qetcher.htmlinliner.QetcherHtmlInlineConfiguration;
import de.jallavia.qetcher.liferay.abstraction.DocumentLibraryFileContents;
import de.jallavia.qetcher.liferay.client.impl.abstraction.liferay71.LiferayAbstractionFactorySupplier;

import java.io.InputStream;
import java.net.URI;
import java.util.Collection;
import java.util.Collections;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.servlet.http.HttpServletRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LiferayHtmlElementInlinerFactory {
	private static final Logger LOG = LoggerFactory.getLogger(LiferayHtmlElementInlinerFactory.class);

	/**
	 * Static factory only, so it is never instantiated.
	 */
	private LiferayHtmlElementInlinerFactory() {}

	public static HtmlElementInliner newHtmlElementInliner() {
		return new HtmlElementInliner(
				new QetcherHtmlInlineConfiguration(),
				newInternalResourceLoader(),
				newCookieSupplier());
	}

	private static Function<URI, InternalResource> newInternalResourceLoader() {
		// The returned resource owns the document library contents, and closing the resource
		// closes them.
		return (uri) -> {
			final DocumentLibraryFileContents contents = LiferayAbstractionFactorySupplier.getInstance().getDLTool().getDocumentLibraryFileContents(uri);
			return newInternalResource(contents);
		};
	}

	private static InternalResource newInternalResource(final DocumentLibraryFileContents contents) {
		return new InternalResource() {
			@Override
			public InputStream getContents() {
				return contents.getContents();
			}

			@Override
			public String getContentType() {
				return contents.getContentType();
			}

			@Override
			public void close() throws Exception {
				contents.close();
			}
		};
	}

	private static Supplier<Collection<Cookie>> newCookieSupplier() {
		// Returns an empty set when there is no current request or the request has no cookies.
		// Otherwise it returns a list with one adapter per servlet cookie, in the request's order.
		return () -> {
			final HttpServletRequest request = LiferayAbstractionFactorySupplier.getInstance().getPortalTool().getHttpServletRequest();

			if (request == null) {
				LOG.debug("No request available");
				return Collections.emptySet();
			}

			final javax.servlet.http.Cookie[] cookies = request.getCookies();
			if (cookies == null || cookies.length == 0) {
				LOG.debug("No cookies");
				return Collections.emptySet();
			}

			return Stream.of(cookies)
					.map(LiferayHtmlElementInlinerFactory::newInlinerCookie)
					.collect(Collectors.toList());

		};
	}

	private static Cookie newInlinerCookie(final javax.servlet.http.Cookie cookie) {
		// Exposes only the name and the value; path, domain and the other servlet cookie
		// attributes are dropped.
		return new Cookie() {
			@Override
			public String getValue() {
				return cookie.getValue();
			}

			@Override
			public String getName() {
				return cookie.getName();
			}
		};
	}
}
