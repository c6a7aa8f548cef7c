/*
 * Names of the configuration properties for the Qetcher Liferay client, held as interface fields,
 * which are implicitly public static final. Every key shares the "de.jallavia.qetcher" prefix.
 */
package de.jallavia.qetcher.liferay.client.impl;

public interface QetcherPropsKeys {
	String SERVICE_ADDRESSES = "de.jallavia.qetcher.service.addresses";
	/**
	 * Key store and trust store location, password and type for the client.
	 */
	String KEY_STORE_LOCATION = "de.jallavia.qetcher.client.keyStoreLocation";
	String KEY_STORE_PASSWORD = "de.jallavia.qetcher.client.keyStorePassword";
	String KEY_STORE_TYPE = "de.jallavia.qetcher.client.keyStoreType";
	String KEY_PASSWORD = "de.jallavia.qetcher.client.keyPassword";
	String TRUST_STORE_LOCATION = "de.jallavia.qetcher.client.trustStoreLocation";
	String TRUST_STORE_PASSWORD = "de.jallavia.qetcher.client.trustStorePassword";
	String TRUST_STORE_TYPE = "de.jallavia.qetcher.client.trustStoreType";
	/**
	 * Extension lists, with separate single-page and multi-page whitelists, plus switches for PDF
	 * previews and for inlining CSS, scripts and images into HTML.
	 */
	String CONVERSION_EXTENSIONS_SINGLEPAGE = "de.jallavia.qetcher.conversion.extensions.singlepage";
	String CONVERSION_EXTENSIONS_WHITELIST_SINGLEPAGE = "de.jallavia.qetcher.conversion.extensions.whitelist.singlepage";
	String CONVERSION_EXTENSIONS_WHITELIST_MULTIPAGE = "de.jallavia.qetcher.conversion.extensions.whitelist.multipage";
	String STORE_PDF_AS_PREVIEW = "de.jallavia.qetcher.conversion.storepdfpreview";
	String INLINE_CSS_FOR_HTML = "de.jallavia.qetcher.conversion.html.inlinecss";
	String INLINE_JS_FOR_HTML = "de.jallavia.qetcher.conversion.html.inlinejs";
	String INLINE_EXTERNAL_IMAGES_FOR_HTML = "de.jallavia.qetcher.conversion.html.inlineexternalimages";
	String INLINE_INTERNAL_IMAGES_FOR_HTML = "de.jallavia.qetcher.conversion.html.inlineinternalimages";
	/**
	 * Job timeouts for waiting, cancelling and deleting, given in milliseconds.
	 */
	String JOB_WAIT_TIMEOUT_MILLIS = "de.jallavia.qetcher.job.waittimeoutmillis";
	String JOB_CANCEL_TIMEOUT_MILLIS = "de.jallavia.qetcher.job.canceltimeoutmillis";
	String JOB_DELETE_TIMEOUT_MILLIS = "de.jallavia.qetcher.job.deletetimeoutmillis";
}
