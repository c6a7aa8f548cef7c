/*
 * Reads properties by key as strings, numbers, booleans or arrays, with caller-given defaults for
 * the single values, and reads system properties.
 */
package de.jallavia.qetcher.liferay.abstraction;

public interface PropsTool {
	String getString(String key, String def);
	int getInteger(String key, int def);
	long getLong(String key, long def);
	boolean getBoolean(String key, boolean def);
	String[] getArray(String key);
	String getSystemProperty(String key);
}
