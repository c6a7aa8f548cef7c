/*
 * Immutable host and port; toHostUriString adds brackets where the host needs them, toUriString
 * appends the port, and toString returns that form.
 */
package de.jallavia.qetcher.client.model.v1.impl;

import de.jallavia.qetcher.client.model.v1.NodeAddress;
import de.jallavia.qetcher.client.model.v1.builder.NodeAddressBuilder;

import java.util.Objects;

/**
 * Compares by host and port. A host with a colon is an IPv6 address and gets brackets in the URI
 * forms.
 */
public class NodeAddressImpl implements NodeAddress {
	private final String host;
	private final int port;

	public NodeAddressImpl(final NodeAddressBuilder builder) {
		// Only the host is required; the port is taken unchecked, so a builder whose port was
		// never set gives 0.
		this.host = Objects.requireNonNull(builder.getHost());
		this.port = builder.getPort();
	}

	@Override
	public String getHost() {
		return host;
	}

	@Override
	public String toHostUriString() {
		// For example host "::1" gives "[::1]" and toUriString "[::1]:80", while "localhost" stays
		// "localhost" and gives "localhost:80".
		return host.contains(":") ? "[" + host + "]" : host;
	}

	@Override
	public int getPort() {
		return port;
	}

	@Override
	public String toUriString() {
		return toHostUriString() + ":" + port;
	}

	@Override
	public boolean equals(final Object obj) {
		if (this == obj) {
			return true;
		}
		// Accepts any NodeAddress implementation and compares through its getters; the host
		// comparison is case-sensitive, so "LOCALHOST" and "localhost" differ, and hashCode uses
		// the same two values so equal addresses hash alike.
		if (!(obj instanceof NodeAddress)) {
			return false;
		}
		final NodeAddress other = (NodeAddress) obj;
		return host.equals(other.getHost()) && port == other.getPort();
	}

	@Override
	public int hashCode() {
		return Objects.hash(host, port);
	}

	@Override
	public String toString() {
		return toUriString();
	}
}
