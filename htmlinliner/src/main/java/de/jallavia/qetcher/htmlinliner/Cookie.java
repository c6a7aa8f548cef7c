package de.jallavia.qetcher.htmlinliner;

/**
 * A cookie to be used when fetching URLs to inline.
 */
public interface Cookie {
	/**
	 * @return the name of the cookie
	 */
	String getName();

	/**
	 * @return the value of the cookie
	 */
	String getValue();
}
