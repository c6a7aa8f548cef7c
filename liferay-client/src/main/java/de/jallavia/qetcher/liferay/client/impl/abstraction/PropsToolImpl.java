/*
 * Reads portal properties through PropsUtil and system properties through SystemProperties,
 * applying the caller's defaults. The typed getters convert with GetterUtil, which returns the
 * default when a value is missing or cannot be parsed.
 */
package de.jallavia.qetcher.liferay.client.impl.abstraction;

import com.liferay.portal.kernel.util.GetterUtil;
import com.liferay.portal.kernel.util.PropsUtil;
import com.liferay.portal.kernel.util.SystemProperties;

import de.jallavia.qetcher.liferay.abstraction.PropsTool;

public class PropsToolImpl implements PropsTool {
	@Override
	public String getString(String key, String defaultValue) {
		// Unlike the typed getters, the default applies here only when PropsUtil returns null.
		final String s = PropsUtil.get(key);
		if (s == null) {
			return defaultValue;
		}
		return s;
	}

	public int getInteger(String key, int defaultValue) {
		return GetterUtil.getInteger(PropsUtil.get(key), defaultValue);
	}

	@Override
	public long getLong(String key, long defaultValue) {
		return GetterUtil.getLong(PropsUtil.get(key), defaultValue);
	}

	@Override
	public boolean getBoolean(String key, boolean defaultValue) {
		return GetterUtil.getBoolean(PropsUtil.get(key), defaultValue);
	}

	@Override
	public String[] getArray(String key) {
		return PropsUtil.getArray(key);
	}

	@Override
	public String getSystemProperty(String key) {
		return SystemProperties.get(key);
	}
}
