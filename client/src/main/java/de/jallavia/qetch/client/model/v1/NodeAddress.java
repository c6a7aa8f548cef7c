/*
 * Network address of a node: host, port, URI strings, with equality and hashing declared on the
 * interface.
 */
package de.jallavia.qetch.client.model.v1;

public interface NodeAddress {
	String getHost();

	String toHostUriString();

	int getPort();

	String toUriString();

	@Override
	boolean equals(Object obj);

	@Override
	int hashCode();
}
