/*
 * Logs when the client key store's certificates stop being valid, using the earliest expiry date
 * across the certificate chains of all private key entries. An expired certificate produces an
 * error banner. One with less than fourteen days left produces a warning banner with the number of
 * days remaining. If no date can be found, a single warning is logged instead.
 */
package de.jallavia.qetcher.liferay.client.impl;

import de.jallavia.micro.annotations.VisibleForTesting;

import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.time.Clock;
import java.time.Duration;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.Enumeration;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class QetcherClientCertificateInfo {
	private static final Logger LOG = LoggerFactory.getLogger(QetcherClientCertificateInfo.class);
	private static final Duration WARN_THRESHOLD = Duration.ofDays(14);
	private final KeyStore keyStore;
	private final Clock clock;

	public QetcherClientCertificateInfo(KeyStore keyStore) {
		this(keyStore, Clock.systemUTC());
	}

	/**
	 * Takes a clock so tests can fix the current time.
	 */
	@VisibleForTesting
	protected QetcherClientCertificateInfo(KeyStore keyStore, Clock clock) {
		this.keyStore = keyStore;
		this.clock = clock;
	}

	public void log() {
		log(LOG);
	}

	@VisibleForTesting
	protected void log(Logger logger) {
		// Empty both when the store has no key entries and when reading the store failed.
		final Optional<ZonedDateTime> notAfter = getNotAfter(keyStore);
		if (notAfter.isPresent()) {
			logger.info("Qetcher client certificate is valid until {}", notAfter.get());

			final ZonedDateTime now = ZonedDateTime.now(clock);
			if (now.isAfter(notAfter.get())) {
				logExpired(logger);
			} else if (now.plus(WARN_THRESHOLD).isAfter(notAfter.get())) {
				// toDays truncates, so 9 days and 20 hours left is reported as 9 day(s).
				final Duration validDuration = Duration.between(now, notAfter.get());
				logAboutToExpire(logger, validDuration);
			}
		} else {
			logger.warn("Unable to lookup Qetcher client certificate validity");
		}
	}

	private static Optional<ZonedDateTime> getNotAfter(KeyStore keyStore) {
		try {
			return Optional.ofNullable(getEarliestNotAfter(keyStore));
		} catch (Exception e) {
			LOG.warn("Error looking up Qetcher client certificate validity", e);
			return Optional.empty();
		}
	}

	/**
	 * Trusted-certificate entries are skipped. For each key entry, every certificate in its chain
	 * counts, issuers included, and the earliest notAfter wins. Returns null for a store without
	 * key entries. A certificate that is not X.509 makes the cast throw, which getNotAfter logs
	 * and treats as an unknown date.
	 */
	private static ZonedDateTime getEarliestNotAfter(KeyStore keyStore) throws KeyStoreException {
		ZonedDateTime earliestNotAfter = null;
		final Enumeration<String> aliases = keyStore.aliases();
		while (aliases.hasMoreElements()) {
			final String alias = aliases.nextElement();
			if (keyStore.isKeyEntry(alias)) {
				final Certificate[] certificateChain = keyStore.getCertificateChain(alias);
				for (Certificate c : certificateChain) {
					final X509Certificate certificate = (X509Certificate) c;
					final ZonedDateTime notAfter = ZonedDateTime.ofInstant(certificate.getNotAfter().toInstant(), ZoneId.of("UTC"));
					if (earliestNotAfter == null || earliestNotAfter.isAfter(notAfter)) {
						earliestNotAfter = notAfter;
					}
				}
			}
		}
		return earliestNotAfter;
	}

	private void logExpired(Logger logger) {
		logger.error("*********************************************************************");
		logger.error("* Qetcher client certificate is expired.");
		logger.error("*");
		logger.error("* Please contact Qetcher support to obtain a new certificate.");
		logger.error("*********************************************************************");
	}

	private void logAboutToExpire(Logger logger, final Duration validDuration) {
		logger.warn("*********************************************************************");
		logger.warn("* Qetcher client certificate is about to expire.");
		logger.warn("*");
		logger.warn("* It will expire in {} day(s)", validDuration.toDays());
		logger.warn("*");
		logger.warn("* Please contact Qetcher support to obtain a new certificate.");
		logger.warn("*********************************************************************");
	}
}
