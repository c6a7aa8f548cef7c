package de.jallavia.micro.keystores;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.util.Collection;

/**
 * Loads key stores and PEM certificates from a file path or, when no such file exists, from a
 * class path resource. Failures are thrown unchecked with the location in the message.
 */
public final class KeyStores {
	private KeyStores() {
	}

	/**
	 * Loads the key store from a file. A null password loads without integrity check, and a null
	 * type means the JVM's default type.
	 */
	public static KeyStore load(final String location, final String password, final String type) {
		return load(location, password, type, null);
	}

	/**
	 * Like {@link #load(String, String, String)}, falling back to a resource of the class loader.
	 */
	public static KeyStore load(final String location, final String password, final String type, final ClassLoader classLoader) {
		try (InputStream in = open(location, classLoader)) {
			final KeyStore keyStore = KeyStore.getInstance(type == null ? KeyStore.getDefaultType() : type);
			keyStore.load(in, password == null ? null : password.toCharArray());
			return keyStore;
		} catch (final IOException | GeneralSecurityException e) {
			throw new IllegalStateException("Unable to load key store from " + location, e);
		}
	}

	/**
	 * Builds a key store of the default type that holds every certificate of the PEM file as a
	 * trusted entry, named cert-0, cert-1 and so on.
	 */
	public static KeyStore loadPemCertificates(final String location, final ClassLoader classLoader) {
		try (InputStream in = open(location, classLoader)) {
			final Collection<? extends Certificate> certificates = CertificateFactory.getInstance("X.509").generateCertificates(in);
			if (certificates.isEmpty()) {
				throw new IllegalStateException("No certificates found in " + location);
			}
			final KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
			keyStore.load(null, null);
			int i = 0;
			for (final Certificate certificate : certificates) {
				keyStore.setCertificateEntry("cert-" + i++, certificate);
			}
			return keyStore;
		} catch (final IOException | GeneralSecurityException e) {
			throw new IllegalStateException("Unable to load PEM certificates from " + location, e);
		}
	}

	private static InputStream open(final String location, final ClassLoader classLoader) throws IOException {
		if (location == null || location.isEmpty()) {
			throw new IOException("No location given");
		}
		if (Files.isRegularFile(Paths.get(location))) {
			return new FileInputStream(location);
		}
		final InputStream in = classLoader == null ? null : classLoader.getResourceAsStream(location);
		if (in == null) {
			throw new IOException("Not found: " + location);
		}
		return in;
	}
}
