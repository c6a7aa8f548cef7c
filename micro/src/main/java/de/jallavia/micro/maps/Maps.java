package de.jallavia.micro.maps;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Small map helpers.
 */
public final class Maps {
	private Maps() {
	}

	/**
	 * Copies the entries into an unmodifiable map that keeps their order; null gives an empty map.
	 */
	public static <K, V> Map<K, V> newImmutableMap(final Map<? extends K, ? extends V> entries) {
		if (entries == null || entries.isEmpty()) {
			return Collections.emptyMap();
		}
		return Collections.unmodifiableMap(new LinkedHashMap<>(entries));
	}

	/**
	 * Sized so that expectedSize entries fit under the default 0.75 load factor without a rehash.
	 */
	public static <K, V> HashMap<K, V> newHashMap(final int expectedSize) {
		return new HashMap<>(Math.max((int) (expectedSize / .75F) + 1, 4));
	}
}
