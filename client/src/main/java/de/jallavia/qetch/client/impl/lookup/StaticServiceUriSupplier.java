/*
 * Returns a uniformly random URI from a fixed list given at construction. A null or empty list
 * fails there with IllegalArgumentException, so get never sees an empty list.
 */
package de.jallavia.qetch.client.impl.lookup;

import java.net.URI;
import java.util.List;
import java.util.concurrent.ThreadLocalRandom;

public class StaticServiceUriSupplier implements ServiceUriSupplier {
	private final List<URI> serviceUris;

	public StaticServiceUriSupplier(final List<URI> serviceUris) {
		this.serviceUris = requireNonEmpty(serviceUris);
	}

	private static <T> List<T> requireNonEmpty(final List<T> l) {
		if (l == null || l.isEmpty()) {
			throw new IllegalArgumentException();
		}
		return l;
	}

	@Override
	public URI get() {
		final int randomIdx = ThreadLocalRandom.current().nextInt(serviceUris.size());
		return serviceUris.get(randomIdx);
	}
}
