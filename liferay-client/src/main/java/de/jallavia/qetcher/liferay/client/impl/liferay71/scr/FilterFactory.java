/*
 * Filters are built as plain strings that nest, so a whole filter is composed first and parsed
 * once by build.
 */
package de.jallavia.qetcher.liferay.client.impl.liferay71.scr;

import org.osgi.framework.Filter;
import org.osgi.framework.FrameworkUtil;
import org.osgi.framework.InvalidSyntaxException;

/**
 * Builds OSGi filter strings (RFC 1960), e.g. and(eq("a", "1"), not(eq("b", "2"))) gives
 * "(&(a=1)(!(b=2)))".
 */
public final class FilterFactory {
	private FilterFactory() {
	}

	/**
	 * The value is escaped, so "*", "(", ")" and "\" match themselves.
	 */
	public static String eq(final String key, final String value) {
		return "(" + key + "=" + escape(value) + ")";
	}

	public static String and(final String... filters) {
		// The filters are joined with no separator, so each must already carry its own
		// parentheses.
		return "(&" + String.join("", filters) + ")";
	}

	public static String not(final String filter) {
		return "(!" + filter + ")";
	}

	public static Filter build(final String filter) {
		try {
			return FrameworkUtil.createFilter(filter);
		} catch (final InvalidSyntaxException e) {
			// A syntax error becomes an unchecked exception that carries the filter text.
			throw new IllegalArgumentException("Invalid filter: " + filter, e);
		}
	}

	private static String escape(final String value) {
		final StringBuilder sb = new StringBuilder(value.length());
		for (int i = 0; i < value.length(); i++) {
			final char c = value.charAt(i);
			// For example, a(b* becomes a\(b\*; every other character passes unchanged.
			if (c == '\\' || c == '*' || c == '(' || c == ')') {
				sb.append('\\');
			}
			sb.append(c);
		}
		return sb.toString();
	}
}
