/*
 * Tests that HtmlElementInliner, reading HTML against a base URI, fetches the resources the page
 * links to and writes them into the page itself. Each test serves fixed responses from the JDK's
 * built-in HTTP server on a free localhost port. A finally block stops the server even when an
 * assertion fails.
 */
package de.jallavia.qetcher.htmlinliner;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.hamcrest.Matchers;
import org.junit.Assert;
import org.junit.Test;

public class HtmlElementInlinerTest {
	/**
	 * Bytes served as image/png; the test only needs them back unchanged in Base64 form.
	 */
	private static final byte[] PNG = { (byte) 0x89, 'P', 'N', 'G' };

	/**
	 * The image becomes a data URI with the served content type, the stylesheet link a style
	 * element and the script its contents.
	 */
	@Test
	public void inlinesImageStylesheetAndScriptFromLocalServer() throws Exception {
		final HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		serve(server, "/logo.png", "image/png", PNG);
		serve(server, "/site.css", "text/css", "body { color: red; }".getBytes(StandardCharsets.UTF_8));
		serve(server, "/site.js", "application/javascript", "var answer = 42;".getBytes(StandardCharsets.UTF_8));
		server.start();
		try (HtmlElementInliner inliner = new HtmlElementInliner(new QetcherHtmlInlineConfiguration(), uri -> null, null)) {
			// Relative href and src values resolve against this page URI, so site.css is fetched
			// as /site.css from the test server.
			final String baseUri = "http://localhost:" + server.getAddress().getPort() + "/page.html";
			final String html = "<html><head><link rel=\"stylesheet\" href=\"site.css\"><script src=\"site.js\"></script></head>"
					+ "<body><img src=\"logo.png\"></body></html>";

			final String result = new String(inliner.inline(new ByteArrayInputStream(html.getBytes(StandardCharsets.UTF_8)), baseUri),
					StandardCharsets.UTF_8);

			// The expected data URI is rebuilt from the same bytes with java.util.Base64, so it
			// matches only if both the content and its served type are carried over exactly.
			Assert.assertThat(result, Matchers.containsString("src=\"data:image/png;base64," + Base64.getEncoder().encodeToString(PNG) + "\""));
			Assert.assertThat(result, Matchers.containsString("body { color: red; }"));
			Assert.assertThat(result, Matchers.containsString("var answer = 42;"));
			// No link element and no reference to the script file may remain once both are
			// inlined.
			Assert.assertThat(result, Matchers.not(Matchers.containsString("<link")));
			Assert.assertThat(result, Matchers.not(Matchers.containsString("site.js")));
		} finally {
			server.stop(0);
		}
	}

	/**
	 * Stylesheets that import themselves or each other are inlined once each; the import that
	 * closes the circle stays.
	 */
	@Test
	public void inlinesStylesheetsThatImportEachOther() throws Exception {
		final HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		// a.css and b.css import each other with different url spellings, one unquoted and one
		// quoted, and self.css imports itself.
		serve(server, "/a.css", "text/css", "@import url(b.css);\np { color: red; }".getBytes(StandardCharsets.UTF_8));
		serve(server, "/b.css", "text/css", "@import url(\"a.css\");\nh1 { color: blue; }".getBytes(StandardCharsets.UTF_8));
		serve(server, "/self.css", "text/css", "@import url(self.css);\nh2 { color: green; }".getBytes(StandardCharsets.UTF_8));
		server.start();
		try (HtmlElementInliner inliner = new HtmlElementInliner(new QetcherHtmlInlineConfiguration(), uri -> null, null)) {
			final String baseUri = "http://localhost:" + server.getAddress().getPort() + "/page.html";
			final String html = "<html><head><link rel=\"stylesheet\" href=\"a.css\"><link rel=\"stylesheet\" href=\"self.css\"></head></html>";

			final String result = new String(inliner.inline(new ByteArrayInputStream(html.getBytes(StandardCharsets.UTF_8)), baseUri),
					StandardCharsets.UTF_8);

			// The expected order shows each import inlined in place of its @import rule: b.css's
			// rules come before a.css's own rules, and the imports that would loop back stay as
			// written.
			Assert.assertThat(result, Matchers.stringContainsInOrder("@import url(\"a.css\");", "h1 { color: blue; }", "p { color: red; }",
					"@import url(self.css);", "h2 { color: green; }"));
			Assert.assertThat(result, Matchers.not(Matchers.containsString("<link")));
		} finally {
			server.stop(0);
		}
	}

	/**
	 * Registers a handler that answers requests under the path with status 200, the given content
	 * type and a Content-Length equal to the body size; closing the body stream ends the exchange.
	 */
	private static void serve(final HttpServer server, final String path, final String contentType, final byte[] body) {
		server.createContext(path, exchange -> {
			exchange.getResponseHeaders().add("Content-Type", contentType);
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
	}
}
