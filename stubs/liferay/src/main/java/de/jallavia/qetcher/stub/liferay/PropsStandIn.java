// Stands in for Liferay 7.1's portal properties (the Props behind PropsUtil) and portal preferences
// (the PrefsProps behind PrefsPropsUtil), which cannot be had here: both read the properties the
// host is started with.
package de.jallavia.qetcher.stub.liferay;

import com.liferay.portal.kernel.util.GetterUtil;
import com.liferay.portal.kernel.util.PrefsProps;
import com.liferay.portal.kernel.util.Props;

import java.util.Properties;

final class PropsStandIn {
	private static final String[] NO_VALUES = new String[0];

	private PropsStandIn() {
	}

	/**
	 * A list property is comma separated; a missing one gives an empty array.
	 */
	static Props props(final Properties properties) {
		return Proxies.of(Props.class, "portal properties")
				.on("contains", args -> properties.containsKey(args[0]))
				.on("get", args -> properties.getProperty((String) args[0]))
				.on("getArray", args -> getArray(properties.getProperty((String) args[0])))
				.build();
	}

	/**
	 * Portal preferences no one has changed: the portal properties, with the caller's default for
	 * a missing one.
	 */
	static PrefsProps prefsProps(final Properties properties) {
		return Proxies.of(PrefsProps.class, "portal preferences")
				.on("getInteger", args -> GetterUtil.getInteger(properties.getProperty((String) args[0]),
						args.length > 1 ? (Integer) args[1] : 0))
				.build();
	}

	private static String[] getArray(final String value) {
		if (value == null || value.trim().isEmpty()) {
			return NO_VALUES;
		}
		return value.trim().split("\\s*,\\s*");
	}
}
