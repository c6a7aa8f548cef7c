package de.jallavia.qetcher.liferay.client.impl;

import aQute.bnd.annotation.metatype.Meta;

import java.util.Set;

/**
 * Configuration of the Qetcher client and of the components that convert through it, read with
 * ConfigurableUtil from the configuration of this PID. Lists are given comma separated, e.g.
 * "jpg,png".
 */
@Meta.OCD(
		id = "de.jallavia.qetcher.liferay.client.impl.QetcherConfiguration",
		name = "Qetcher"
)
public interface QetcherConfiguration {
	/**
	 * Addresses of the Qetcher service as "host:port".
	 */
	@Meta.AD(required = false)
	String[] serviceAddresses();

	/**
	 * Key store with the client certificate, a file or a class path resource. Without one,
	 * data/qetcher/qetcher-key.p12 under the Liferay home directory is used.
	 */
	@Meta.AD(required = false)
	String keyStoreLocation();

	@Meta.AD(type = Meta.Type.Password, required = false)
	String keyStorePassword();

	/**
	 * Key store type such as PKCS12 or JKS; without one, the JVM's default type.
	 */
	@Meta.AD(required = false)
	String keyStoreType();

	/**
	 * Password of the client key; empty for a key without password.
	 */
	@Meta.AD(type = Meta.Type.Password, required = false)
	String keyPassword();

	/**
	 * Source extensions of single-page documents. Their target extensions are filtered by the
	 * single-page whitelist, those of all other documents by the multipage whitelist.
	 */
	@Meta.AD(deflt = "bmp,gif,jpeg,jpg,png,tif,tiff", required = false)
	Set<String> conversionExtensionsSinglepage();

	/**
	 * Target extensions offered for single-page documents; without a whitelist, all.
	 */
	@Meta.AD(required = false)
	Set<String> conversionExtensionsWhitelistSinglepage();

	/**
	 * Target extensions offered for multipage documents; without a whitelist, all.
	 */
	@Meta.AD(required = false)
	Set<String> conversionExtensionsWhitelistMultipage();

	/**
	 * Whether a document converted before with the same id and target extension is reused.
	 */
	@Meta.AD(deflt = "true", required = false)
	boolean documentConversionCacheEnabled();

	/**
	 * Whether audio previews are made of every audio type the service converts, rather than of the
	 * types in dl.file.entry.preview.audio.mime.types.
	 */
	@Meta.AD(deflt = "false", required = false)
	boolean useAllSupportedAudioTypes();

	/**
	 * Whether video previews are made of every video type the service converts, rather than of the
	 * types in dl.file.entry.preview.video.mime.types.
	 */
	@Meta.AD(deflt = "false", required = false)
	boolean useAllSupportedVideoTypes();
}
