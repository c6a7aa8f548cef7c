/*
 * Loads a trust store from configuration on activation and on every modification, and hands it out
 * through get(). Deactivation clears it, so get() returns null until the component is activated
 * again. The "pem" type loads certificates from the configured location; any other type loads a
 * keystore with the configured password, falling back to the JVM default type when none is set.
 */
package de.jallavia.qetcher.liferay.client.impl;

import com.liferay.portal.configuration.metatype.bnd.util.ConfigurableUtil;
import com.liferay.portal.kernel.util.Supplier;

import de.jallavia.micro.annotations.VisibleForTesting;
import de.jallavia.micro.keystores.KeyStores;

import java.security.KeyStore;
import java.util.Map;

import org.osgi.service.component.annotations.Activate;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Deactivate;
import org.osgi.service.component.annotations.Modified;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component(
	configurationPid = "de.jallavia.qetcher.liferay.client.impl.QetcherTrustStoreConfiguration",
	service = QetcherTrustStoreSupplier.class
)
public class QetcherTrustStoreSupplier implements Supplier<KeyStore> {
	private static final Logger LOG = LoggerFactory.getLogger(QetcherTrustStoreSupplier.class);

	/**
	 * Written under the instance lock by activate and deactivate. get() reads it without the lock.
	 */
	private KeyStore trustStore;

	@Activate
	@Modified
	public void activate(final Map<String, Object> properties) {
		LOG.debug("Trust store supplier activated");
		final QetcherTrustStoreConfiguration configuration = ConfigurableUtil.createConfigurable(QetcherTrustStoreConfiguration.class, properties);
		// Converts the raw properties into the typed configuration, then reloads the store under
		// the lock.
		activate(configuration);
	}

	@VisibleForTesting
	protected synchronized void activate(final QetcherTrustStoreConfiguration configuration) {
		trustStore = loadTrustStore(configuration);
	}

	@Deactivate
	protected synchronized void deactivate() {
		trustStore = null;
	}

	@VisibleForTesting
	protected KeyStore loadTrustStore(final QetcherTrustStoreConfiguration configuration) {
		if (LOG.isDebugEnabled()) {
			LOG.debug("Loading Qetcher trust store from {}", configuration.trustStoreLocation());
		}

		// The type is compared ignoring case, so "PEM" and "pem" both take this path. The password
		// is not used here.
		if ("pem".equalsIgnoreCase(configuration.trustStoreType())) {
			return KeyStores.loadPemCertificates(configuration.trustStoreLocation(), getClass().getClassLoader());
		} else {
			final String actualType;
			// A null or empty type falls back to the JVM's default keystore type from
			// KeyStore.getDefaultType.
			if (configuration.trustStoreType() != null && !configuration.trustStoreType().isEmpty()) {
				actualType = configuration.trustStoreType();
			} else {
				actualType = KeyStore.getDefaultType();
			}

			return KeyStores.load(configuration.trustStoreLocation(), configuration.trustStorePassword(), actualType, getClass().getClassLoader());
		}
	}

	@Override
	public KeyStore get() {
		return trustStore;
	}
}
