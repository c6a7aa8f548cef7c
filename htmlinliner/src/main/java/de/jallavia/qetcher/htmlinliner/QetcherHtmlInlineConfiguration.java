package de.jallavia.qetcher.htmlinliner;

/**
 * Contains configuration values that influence HTML inlining.
 */
public class QetcherHtmlInlineConfiguration {
	public QetcherHtmlInlineConfiguration() {
	}

	/**
	 * DEFAULT: inline external contents like images from the Internet.
	 */
	public boolean isInlineExternalImagesForHtml() {
		return true;
	}

	/**
	 * DEFAULT: inline internal images.
	 */
	public boolean isInlineInternalImagesForHtml() {
		return true;
	}

	/**
	 * DEFAULT: inline CSS into HTML.
	 */
	public boolean isInlineCssForHtml() {
		return true;
	}

	/**
	 * DEFAULT: inline JavaScripts into HTML.
	 */
	public boolean isInlineJsForHtml() {
		return true;
	}
}
