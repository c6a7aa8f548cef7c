/*
 * Keeps one shared Qetcher client in step with the component's required configuration and a
 * dynamically bound trust store supplier. Every change to either one, through activation,
 * modification or the supplier bind methods, runs resetClient. That method closes the old client
 * and builds a new one. When a piece is missing or building fails, it installs a client whose
 * every call fails with the reason. Built clients are wrapped so that callers cannot close them;
 * only closeClient really closes one. All state changes and client() synchronize on the instance.
 */
package de.jallavia.qetcher.liferay.client.impl;

import com.liferay.portal.configuration.metatype.bnd.util.ConfigurableUtil;
import com.liferay.portal.kernel.util.PropsUtil;

import de.jallavia.micro.keystores.KeyStores;
import de.jallavia.qetcher.client.InputConversionFile;
import de.jallavia.qetcher.client.InputJob;
import de.jallavia.qetcher.client.QetcherClient;
import de.jallavia.qetcher.client.QetcherClientBuilders;
import de.jallavia.qetcher.client.QetcherClientException;
import de.jallavia.qetcher.client.QetcherClientVersion;
import de.jallavia.qetcher.client.annotations.VisibleForTesting;
import de.jallavia.qetcher.client.httpclient.BodyProviders;
import de.jallavia.qetcher.liferay.client.QetcherClientService;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.Map;

import org.osgi.service.component.annotations.Activate;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.ConfigurationPolicy;
import org.osgi.service.component.annotations.Deactivate;
import org.osgi.service.component.annotations.Modified;
import org.osgi.service.component.annotations.Reference;
import org.osgi.service.component.annotations.ReferencePolicy;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component(
	configurationPid = "de.jallavia.qetcher.liferay.client.impl.QetcherConfiguration",
	configurationPolicy = ConfigurationPolicy.REQUIRE
)
public class QetcherClientServiceImpl implements QetcherClientService {
	private static final Logger LOG = LoggerFactory.getLogger(QetcherClientServiceImpl.class);

	/**
	 * Null until a supplier is bound and again after its own unbind; resetClient checks it before
	 * newClient reads it.
	 */
	private QetcherTrustStoreSupplier trustStoreSupplier;
	private Map<String, Object> configurationProperties;
	/**
	 * Null before the first reset and after closeClient, including on deactivation; every path
	 * through resetClient sets it.
	 */
	private QetcherClient client;

	/**
	 * With a dynamic policy, a new supplier can arrive while the component is active, so the
	 * client is rebuilt at once with that supplier's trust store.
	 */
	@Reference(
			policy = ReferencePolicy.DYNAMIC
			)
	public synchronized void setTrustStoreSupplier(QetcherTrustStoreSupplier trustStoreSupplier) {
		LOG.info("Trust store supplier was set");
		this.trustStoreSupplier = trustStoreSupplier;
		resetClient();
	}

	public synchronized void unsetTrustStoreSupplier(QetcherTrustStoreSupplier trustStoreSupplier) {
		LOG.info("Trust store supplier was unset");
		// A replacing supplier may be bound before the old one is unbound; it stays.
		if (this.trustStoreSupplier == trustStoreSupplier) {
			this.trustStoreSupplier = null;
			resetClient();
		}
	}

	/**
	 * Rebuilds the client so it uses the trust store the updated supplier now returns.
	 */
	public synchronized void updatedTrustStoreSupplier(QetcherTrustStoreSupplier trustStoreSupplier) {
		LOG.info("Trust store supplier was updated");
		this.trustStoreSupplier = trustStoreSupplier;
		resetClient();
	}

	/**
	 * Handles both the first activation and later configuration changes. The properties are kept
	 * so that a later supplier bind can rebuild the client from them.
	 */
	@Activate
	@Modified
	public synchronized void activate(Map<String, Object> properties) {
		LOG.info("Configuration was set");
		this.configurationProperties = properties;
		resetClient();
	}

	/**
	 * The checks run in order: configuration, then supplier, then parsing, then building. The
	 * first failure decides the message in the failing client. The old client is closed first, so
	 * a failed rebuild never leaves the previous one in use.
	 */
	private synchronized void resetClient() {
		closeClient();

		if (configurationProperties == null) {
			LOG.error("Could not create Qetcher client as no configuration is available");
			client = new DefunctQetcherClient("Qetcher client is not functional. No configuration available");
			return;
		}

		if (trustStoreSupplier == null) {
			LOG.error("Could not create Qetcher client as no trust store supplier is available");
			client = new DefunctQetcherClient("Qetcher client is not functional. No trust store supplier available");
			return;
		}

		final QetcherConfiguration configuration;
		try {
			configuration = ConfigurableUtil.createConfigurable(QetcherConfiguration.class, configurationProperties);
		} catch (Exception e) {
			final String causeMessages = getCauseMessages(e);
			LOG.error("Error creating Qetcher configuration: {}", causeMessages);
			client = new DefunctQetcherClient("Qetcher client is not functional. There was an error creating Qetcher configuration: " + causeMessages);
			return;
		}

		try {
			client = newClient(configuration);
			LOG.info("Successfully created new Qetcher client");
		} catch (Exception e) {
			final String causeMessages = getCauseMessages(e);
			LOG.error("Error creating Qetcher client: {}", causeMessages, e);
			client = new DefunctQetcherClient("Qetcher client is not functional. There was an error creating Qetcher client instance: " + causeMessages);
			return;
		}
	}

	private static String getCauseMessages(Throwable e) {
		return getCauseMessages(e, ": ");
	}

	/**
	 * Joins the non-null messages along the cause chain. For example, a failure with message a,
	 * caused by one with no message, caused by one with message b, gives a: b.
	 */
	private static String getCauseMessages(Throwable e, String separator) {
		final StringBuilder sb = new StringBuilder();
		Throwable cause = e;
		while (cause != null) {
			final String message = cause.getMessage();
			if (message != null) {
				if (sb.length() > 0) {
					sb.append(separator);
				}
				sb.append(message);
			}
			cause = cause.getCause();
		}
		return sb.toString();
	}

	@Deactivate
	public synchronized void closeClient() {
		try {
			if (client != null) {
				LOG.info("Closing Qetcher client");
				final QetcherClient oldClient = client;
				client = null;
				// A plain close call would be ignored by the non-closing wrapper.
				if (oldClient instanceof NonClosingQetcherClient) {
					((NonClosingQetcherClient) oldClient).reallyClose();
				} else {
					oldClient.close();
				}
			}
		} catch (Exception e) {
			LOG.warn("Error closing Qetcher client", e);
		}
	}

	@VisibleForTesting
	NonClosingQetcherClient newClient(QetcherConfiguration configuration) {
		final String[] serviceAddresses = configuration.serviceAddresses();
		if (serviceAddresses == null || serviceAddresses.length == 0) {
			throw new QetcherClientException("No Qetcher service addresses configured");
		}

		final KeyStore keyStore = loadKeyStore(configuration);
		final String keyPassword = emptyToNull(configuration.keyPassword());

		// Requires a bound supplier; resetClient guarantees one, and direct callers must as well.
		final KeyStore trustStore = trustStoreSupplier.get();

		final QetcherClient qetcherClient = newClientBuilder()
				.serviceAddresses(serviceAddresses)
				.keyStore(keyStore, keyPassword)
				.trustStore(trustStore)
				.build();

		LOG.info("Initialized new Qetcher client, version {}", QetcherClientVersion.getVersion());

		// The array is cast to Object so the logger treats it as a single argument rather than as
		// the varargs list.
		LOG.info("Using Qetcher service addresses: {}", (Object)configuration.serviceAddresses());

		new QetcherClientCertificateInfo(keyStore).log();

		return new NonClosingQetcherClient(qetcherClient);
	}

	@VisibleForTesting
	QetcherClient.Builder newClientBuilder() {
		return QetcherClientBuilders.client();
	}

	private KeyStore loadKeyStore(final QetcherConfiguration configuration) {
		final String keyStoreLocation = getKeyStoreLocation(configuration);
		final String keyStorePassword = emptyToNull(configuration.keyStorePassword());
		final String keyStoreType = emptyToNull(configuration.keyStoreType());
		return KeyStores.load(keyStoreLocation, keyStorePassword, keyStoreType);
	}

	private String getKeyStoreLocation(final QetcherConfiguration configuration) {
		String keyStoreLocation = configuration.keyStoreLocation();
		if (keyStoreLocation == null || keyStoreLocation.isEmpty()) {
			// Falls back only on null or empty; a location made of spaces is used as it is, unlike
			// the passwords and the store type.
			keyStoreLocation = PropsUtil.get("liferay.home") + "/data/qetcher/qetcher-key.p12";
			LOG.info("No Qetcher key store location configured. Using default location: {}", keyStoreLocation);
		}
		return keyStoreLocation;
	}

	private String emptyToNull(String s) {
		// Blank values, such as a password of only spaces, become null before they reach the key
		// store loader and the builder.
		if (s != null && s.trim().isEmpty()) {
			return null;
		}
		return s;
	}

	@Override
	public synchronized QetcherClient client() {
		// Cannot throw after a reset, which always installs some client; it throws only before
		// activation or after closeClient.
		if (client == null) {
			throw new QetcherClientException("Qetcher client is not initialized. Check configuration and previous log.");
		}
		return client;
	}

	@Override
	public InputConversionFile.Builder inputFile() {
		return QetcherClientBuilders.inputFile();
	}

	@Override
	public InputConversionFile.Builder inputFileFor(File inputFile) {
		return QetcherClientBuilders.inputFileFor(inputFile);
	}

	@Override
	public InputConversionFile.Builder inputFileFor(Path inputFile) {
		return QetcherClientBuilders.inputFileFor(inputFile);
	}

	@Override
	public InputConversionFile.Builder inputFileFor(InputStream inputStream) {
		// Unlike the file overloads, this builds a generic input file and sets a body provider
		// over the stream.
		return QetcherClientBuilders.inputFile().bodyProvider(BodyProviders.fromInputStream(inputStream));
	}

	@Override
	public InputJob.Builder job() {
		return QetcherClientBuilders.job();
	}
}
