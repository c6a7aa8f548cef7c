package de.jallavia.qetcher.liferay.client.impl;

import aQute.bnd.annotation.metatype.Meta;

/**
 * The trust store the Qetcher client checks the service's certificate against, read with
 * ConfigurableUtil from the configuration of this PID.
 */
@Meta.OCD(
		id = "de.jallavia.qetcher.liferay.client.impl.QetcherTrustStoreConfiguration",
		name = "Qetcher trust store"
)
public interface QetcherTrustStoreConfiguration {
	/**
	 * A file or a class path resource.
	 */
	@Meta.AD(required = false)
	String trustStoreLocation();

	@Meta.AD(type = Meta.Type.Password, required = false)
	String trustStorePassword();

	/**
	 * "pem" for a file of PEM certificates, otherwise a key store type such as PKCS12 or JKS;
	 * without one, the JVM's default type.
	 */
	@Meta.AD(required = false)
	String trustStoreType();
}
