/*
 * Collects the service addresses, the key store with its password and the trust store through
 * chained setters, and build() checks them, turns each address into an https URI and hands the
 * builder and the URIs to the client. The client's TLS setup reads the key store, password and
 * trust store back through the package-private getters. Building starts one node lookup that
 * build() does not wait for.
 */
package de.jallavia.qetch.client.impl;

import de.jallavia.qetch.client.impl.lookup.DynamicServiceUriSupplier;
import de.jallavia.qetch.client.impl.retry.RetryingQetchClientImpl;
import de.jallavia.qetcher.client.QetcherClient;
import de.jallavia.qetcher.client.QetcherClientException;
import de.jallavia.qetcher.client.model.v1.Builders;

import java.net.URI;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Builds the retrying client over a dynamic service URI supplier: it starts with the configured
 * addresses and then prefers the nodes the service reports.
 */
public class QetchClientBuilderImpl implements QetcherClient.Builder {
	private static final Logger LOG = LoggerFactory.getLogger(QetchClientBuilderImpl.class);

	/**
	 * The array is kept as passed, so changes the caller makes to it before build() are seen.
	 */
	private String[] serviceAddresses;
	private KeyStore keyStore;
	private String keyPassword;
	private KeyStore trustStore;

	@Override
	public QetcherClient.Builder serviceAddresses(final String... serviceAddresses) {
		this.serviceAddresses = serviceAddresses;
		return this;
	}

	@Override
	public QetcherClient.Builder keyStore(final KeyStore keyStore, final String keyPassword) {
		this.keyStore = keyStore;
		this.keyPassword = keyPassword;
		return this;
	}

	@Override
	public QetcherClient.Builder trustStore(final KeyStore trustStore) {
		this.trustStore = trustStore;
		return this;
	}

	/**
	 * Asks the service for its nodes once in the background; a failure is only logged, as the
	 * configured addresses still serve.
	 */
	@Override
	public QetcherClient build() {
		// The checks run in this order and stop at the first missing value; the key password is
		// not checked because null means no password.
		if (serviceAddresses == null || serviceAddresses.length == 0) {
			throw new QetcherClientException("No service addresses given");
		}
		if (keyStore == null) {
			throw new QetcherClientException("No key store given");
		}
		if (trustStore == null) {
			throw new QetcherClientException("No trust store given");
		}
		final List<URI> serviceUris = new ArrayList<>(serviceAddresses.length);
		for (final String serviceAddress : serviceAddresses) {
			try {
				serviceUris.add(URI.create("https://" + Builders.nodeAddress().address(serviceAddress).build().toUriString()));
			} catch (final RuntimeException e) {
				throw new QetcherClientException("Invalid service address: " + serviceAddress, e);
			}
		}
		final QetcherClient client = new RetryingQetchClientImpl(this, new DynamicServiceUriSupplier(serviceUris));
		// The returned future is not kept; an error is logged only by its toString, without a
		// stack trace.
		client.getAvailableNodes().whenComplete((nodes, error) -> {
			if (error != null) {
				LOG.warn("Unable to get the service's nodes, using the configured addresses: {}", error.toString());
			} else {
				LOG.debug("Service reported {} nodes", nodes.size());
			}
		});
		return client;
	}

	KeyStore getKeyStore() {
		return keyStore;
	}

	String getKeyPassword() {
		return keyPassword;
	}

	KeyStore getTrustStore() {
		return trustStore;
	}
}
