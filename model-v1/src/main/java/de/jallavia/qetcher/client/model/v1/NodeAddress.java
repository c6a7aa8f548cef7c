/*
 * Host and port of a node plus two URI string renderings; equals and hashCode are redeclared on
 * the interface.
 */
package de.jallavia.qetcher.client.model.v1;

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
