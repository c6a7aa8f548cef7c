/*
 * Parses an HTML stream with jsoup and rewrites it so images, stylesheets and scripts are embedded
 * instead of referenced, then returns the serialized bytes. Images become base64 data URIs, taken
 * first from the internal resource function and otherwise fetched. Stylesheet links and style
 * blocks become inline CSS, with @import url(...) rules resolved recursively. External scripts
 * become inline script elements. All network access goes through a ResourceLoaderImpl built from
 * the cookie supplier, which close releases. A failure on one element is logged and leaves that
 * element unchanged.
 */
package de.jallavia.qetcher.htmlinliner;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jsoup.Jsoup;
import org.jsoup.nodes.DataNode;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.nodes.Node;
import org.jsoup.select.Elements;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This is used by Qetcher to inline images, css and js in html content.
 */
public class HtmlElementInliner implements Closeable {
	private static final Pattern CSS_IMPORT_PATTERN = Pattern.compile(
			"@import\\s+url\\s*\\(\\s*(.*?)\\s*\\)\\s*;?", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
	private static final Logger LOG = LoggerFactory.getLogger(HtmlElementInliner.class);

	private final QetcherHtmlInlineConfiguration configuration;
	/**
	 * Maps an absolute image URI to content served by the host program; a null result makes
	 * getNewImgSrc fall through to external fetching.
	 */
	private final Function<URI, InternalResource> internalResourceLoader;
	/**
	 * Does every fetch and data-URI encoding for this inliner; its cookie supplier is consulted on
	 * each same-host request.
	 */
	private final ResourceLoader resourceLoader;

	public HtmlElementInliner(final QetcherHtmlInlineConfiguration configuration,
			final Function<URI, InternalResource> internalResourceLoader,
			final Supplier<Collection<Cookie>> cookieSupplier) {
		this.configuration = configuration;
		this.internalResourceLoader = internalResourceLoader;
		this.resourceLoader = new ResourceLoaderImpl(cookieSupplier);
	}

	/**
	 * A null charset lets jsoup detect the encoding, and baseUri is what absUrl later resolves
	 * relative src and href values against.
	 */
	public byte[] inline(final InputStream htmlInputStream, final String baseUri) throws IOException {
		final Document htmlDocument = Jsoup.parse(htmlInputStream, null, baseUri);

		if (configuration.isInlineExternalImagesForHtml() || configuration.isInlineInternalImagesForHtml()) {
			final Elements imgs = htmlDocument.getElementsByTag("img");
			for (final Element img : imgs) {
				try {
					final String url = img.absUrl("src");
					if (url != null) {
						LOG.debug("Trying to inline {}", url);
						final Optional<String> optionalNewImgSrc = getNewImgSrc(url, baseUri);
						if (optionalNewImgSrc.isPresent()) {
							final String newImgSrc = optionalNewImgSrc.get();
							LOG.debug("Inlining url {}: {} inlined chars", url, newImgSrc.length());
							img.attr("src", newImgSrc);
						}
					}
				} catch (final Exception e) {
					LOG.info("Error inlining image: {}", e.toString());
				}
			}
		}

		if (configuration.isInlineCssForHtml()) {
			final Elements links = htmlDocument.getElementsByTag("link");
			for (final Element link : links) {
				try {
					final String rel = link.attr("rel");
					// Only an exact "stylesheet" rel, ignoring case, qualifies, so a multi-token
					// value such as "alternate stylesheet" is skipped.
					if ("stylesheet".equalsIgnoreCase(rel)) {
						final String href = link.absUrl("href");
						if (href != null && !href.isEmpty()) {
							LOG.debug("Trying to inline {}", href);
							// Returns a style element carrying the link's type, or null when the
							// fetch failed, in which case the link stays.
							final Node newCssLink = getNewCssLink(link, baseUri);
							if (newCssLink != null) {
								LOG.debug("Inlining css link {}", link);
								link.replaceWith(newCssLink);
							}
						}
					}
				} catch (final Exception e) {
					LOG.info("Error inlining link css: {}", e.toString());
				}
			}

			final Elements styles = htmlDocument.getElementsByTag("style");
			for (final Element style : styles) {
				try {
					final String css = style.html();
					if (css != null && !css.trim().isEmpty()) {
						// A fresh empty set per style block, because inline CSS has no URL of its
						// own to guard against; its imports resolve against the page URI.
						final String newCss = resolveCss(baseUri, css, new HashSet<>());
						if (newCss != null) {
							LOG.debug("Inlining css: {} inlined chars", newCss.length());
							// Wrapping the CSS in a DataNode keeps it unescaped on output;
							// clearing the element first stops the old text remaining beside the
							// new.
							final DataNode data = DataNode.createFromEncoded(newCss, baseUri);
							style.html("");
							style.appendChild(data);
						}
					}
				} catch (final Exception e) {
					LOG.info("Error inlining style css: {}", e.toString());
				}
			}
		}

		if (configuration.isInlineJsForHtml()) {
			final Elements scripts = htmlDocument.getElementsByTag("script");
			for (final Element script : scripts) {
				try {
					final String src = script.absUrl("src");
					// Only scripts with a src that resolves to a non-empty absolute URL are
					// replaced; inline scripts are left as they are.
					if (src != null && !src.isEmpty()) {
						LOG.debug("Trying to inline {}", src);
						final Node newScript = getNewScript(script, baseUri);
						if (newScript != null) {
							LOG.debug("Inlining js url {}", src);
							script.replaceWith(newScript);
						}
					}
				} catch (final Exception e) {
					LOG.info("Error inlining script: {}", e.toString());
				}
			}
		}

		// Encoded with the document's output charset, the same one used to decode the trace output
		// below.
		final byte[] htmlBytes = htmlDocument.outerHtml().getBytes(htmlDocument.outputSettings().charset());
		if (LOG.isTraceEnabled()) {
			LOG.trace("HTML after inlining:\n{}", new String(htmlBytes, htmlDocument.outputSettings().charset()));
		}
		return htmlBytes;
	}

	/**
	 * Replaces each import by the imported stylesheet, resolved in turn. An import of a stylesheet
	 * that is being resolved (it imports itself, directly or through others) is left as is.
	 */
	private String resolveCss(final String baseUri, final String css, final Set<String> importing) throws URISyntaxException {
		final Matcher matcher = CSS_IMPORT_PATTERN.matcher(css);
		final StringBuilder newCss = new StringBuilder();
		// End of the previous match; the text between matches is copied verbatim into newCss.
		int lastEnd = 0;
		while (matcher.find()) {
			final int start = matcher.start();
			if (start > 0) {
				newCss.append(css, lastEnd, start);
			}
			lastEnd = matcher.end();

			String url = matcher.group(1);

			// Strip quotes
			if (url.length() > 2 && ((url.startsWith("\"") && url.endsWith("\"")) || (url.startsWith("'") && url.endsWith("'")))) {
				url = url.substring(1, url.length() - 1);
			}

			boolean replaced = false;
			// Resolved against the current sheet's URL, since recursion passes absoluteUrl as the
			// new baseUri, so nested relative imports follow the importing sheet; null keeps the
			// rule as written.
			final String absoluteUrl = getAbsoluteUrl(baseUri, url);
			if (absoluteUrl != null && !importing.contains(absoluteUrl)) {
				final Optional<String> optionalContents = resourceLoader.getContents(new URI(absoluteUrl), new URI(baseUri));
				if (optionalContents.isPresent()) {
					final String contents = optionalContents.get();
					// Added before the recursion and removed after it, so the set holds only the
					// current import chain. If a imports b and b imports a, b's import of a is
					// left as an @import, yet a sheet imported from two separate branches is
					// inlined both times.
					importing.add(absoluteUrl);
					final String resolvedContents = resolveCss(absoluteUrl, contents, importing);
					importing.remove(absoluteUrl);
					if (resolvedContents != null) {
						newCss.append(resolvedContents);
					} else {
						newCss.append(contents);
					}
					replaced = true;
				}
			}

			if (!replaced) {
				// An unresolvable, failed or cyclic import keeps the full original rule text.
				newCss.append(matcher.group());
			}
		}
		// A match always ends after "@import", so lastEnd > 0 means at least one rule was handled;
		// with no match the input is returned unchanged.
		if (lastEnd > 0) {
			if (lastEnd < css.length()) {
				newCss.append(css, lastEnd, css.length());
			}
			return newCss.toString();
		}
		return css;
	}

	/**
	 * Returns null when neither the base nor relUrl forms a valid URL; a failure of new
	 * URL(relUrl) in the inner catch reaches the outer catch.
	 */
	private String getAbsoluteUrl(final String baseUri, final String relUrl) {
		try {
			final URL base;
			try {
				base = new URL(baseUri);
			} catch (final MalformedURLException e) {
				// the base is unsuitable, but the attribute/rel may be abs on its own, so try that
				final URL abs = new URL(relUrl);
				return abs.toExternalForm();
			}

			// workaround: java resolves '//path/file + ?foo' to '//path/?foo', not '//path/file?foo' as desired
			String relativePath = relUrl;
			if (relativePath.startsWith("?")) {
				relativePath = base.getPath() + relativePath;
			}

			return new URL(base, relativePath).toExternalForm();
		} catch (final MalformedURLException e) {
			return null;
		}
	}

	private Node getNewScript(final Element script, final String baseUri) throws URISyntaxException {
		final Optional<String> optionalJs = resourceLoader.getContents(new URI(script.absUrl("src")), new URI(baseUri));
		if (!optionalJs.isPresent()) {
			return null;
		}

		final String js = optionalJs.get();
		// The fetched JavaScript is wrapped in CDATA markers hidden inside JS comments, parsed as
		// a small document, and its first script element is taken; only the type attribute of the
		// old element is carried over.
		final String html = "<script>\n/* <![CDATA[ */\n" + js + "\n/* ]]> */\n</script>";
		final Document doc = Jsoup.parse(html);
		final Node scriptNode = doc.select("script").first();
		copyType(script, scriptNode);
		return scriptNode;
	}

	private Node getNewCssLink(final Element link, final String baseUri) throws URISyntaxException {
		final String cssUri = link.absUrl("href");
		final Optional<String> optionalCss = resourceLoader.getContents(new URI(cssUri), new URI(baseUri));
		if (!optionalCss.isPresent()) {
			return null;
		}

		String css = optionalCss.get();
		// Seeded with the sheet's own URL so an import of itself is left as an @import rule.
		css = resolveCss(cssUri, css, new HashSet<>(Collections.singleton(cssUri)));

		final String html = "<style>\n/* <![CDATA[ */\n" + css + "\n/* ]]> */\n</style>";

		final Document doc = Jsoup.parse(html);
		final Node styleNode = doc.select("style").first();
		copyType(link, styleNode);
		return styleNode;
	}

	private void copyType(final Node node, final Node newNode) {
		final String type = node.attr("type");
		if (type != null) {
			newNode.attr("type", type);
		}
	}

	private Optional<String> getNewImgSrc(final String url, final String baseUri) {
		if (configuration.isInlineInternalImagesForHtml()) {
			// Try-with-resources skips closing a null resource, so a null from the function simply
			// falls through to the external branch, as does any exception, which is only logged.
			try (InternalResource localContents = internalResourceLoader.apply(new URI(url))) {
				if (localContents != null) {
					// The internal resource's content type is placed verbatim after "data:".
					return Optional.of(resourceLoader.getInlineImgSrc(localContents.getContentType(), localContents.getContents()));
				}
			} catch(final Exception e) {
				LOG.info("Error fetching local contents for inline image: {}: {}", url, e.getMessage());
			}
		}
		if (configuration.isInlineExternalImagesForHtml()) {
			try {
				// Returns empty when both image options are off or both sources fail.
				return resourceLoader.getExternalInlineImgSrc(new URI(url), new URI(baseUri));
			} catch(final Exception e) {
				LOG.info("Error fetching external contents for inline image: {}: {}", url, e.getMessage());
			}
		}
		return Optional.empty();
	}

	@Override
	public void close() throws IOException {
		resourceLoader.close();
	}
}
