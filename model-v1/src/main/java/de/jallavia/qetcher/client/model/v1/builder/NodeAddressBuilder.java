package de.jallavia.qetcher.client.model.v1.builder;

import de.jallavia.qetcher.client.model.v1.NodeAddress;
import de.jallavia.qetcher.client.model.v1.impl.NodeAddressImpl;

import java.util.Objects;

/**
 * Mutable builder; host and port are set directly or parsed together from "host:port".
 */
public class NodeAddressBuilder {

	private String host;
	private int port;

	public static NodeAddressBuilder of(NodeAddress nodeAddress) {
		return new NodeAddressBuilder()
			.host(nodeAddress.getHost())
			.port(nodeAddress.getPort());
	}

	public String getHost() {
		return host;
	}
	public NodeAddressBuilder host(String host) {
		this.host = host;
		return this;
	}
	public int getPort() {
		return port;
	}
	public NodeAddressBuilder port(int port) {
		this.port = port;
		return this;
	}

	/**
	 * Splits at the last colon, so "::1:80" gives host "::1" and port 80. Brackets around the host
	 * are removed, e.g. "[::1]:80" gives the same. A missing, non-numeric or out of range port and an
	 * unclosed bracket throw IllegalArgumentException.
	 */
	public NodeAddressBuilder address(String address) {
		Objects.requireNonNull(address);
		final int idx = address.lastIndexOf(':');
		if (idx <= 0) {
			throw new IllegalArgumentException("No port in address: " + address);
		}
		String newHost = address.substring(0, idx);
		if (newHost.startsWith("[")) {
			if (!newHost.endsWith("]")) {
				throw new IllegalArgumentException("Unclosed bracket in address: " + address);
			}
			newHost = newHost.substring(1, newHost.length() - 1);
		}
		final int newPort = Integer.parseInt(address.substring(idx + 1));
		if (newPort < 0 || newPort > 65535) {
			throw new IllegalArgumentException("Illegal port in address: " + address);
		}
		return host(newHost).port(newPort);
	}

	public NodeAddress build() {
		return new NodeAddressImpl(this);
	}
}
