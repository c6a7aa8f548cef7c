// Plays the part of the Liferay 7.1 host's SCR, which cannot run here, for the bundle's components.
package de.jallavia.qetcher.stub.liferay;

import com.liferay.document.library.kernel.document.conversion.DocumentConversion;
import com.liferay.document.library.kernel.util.DLProcessor;
import com.liferay.portal.kernel.util.MimeTypes;
import com.liferay.registry.RegistryUtil;
import com.liferay.registry.ServiceRegistration;

import de.jallavia.qetcher.liferay.client.impl.QetcherClientServiceImpl;
import de.jallavia.qetcher.liferay.client.impl.QetcherConversionsCache;
import de.jallavia.qetcher.liferay.client.impl.QetcherConversionsServiceImpl;
import de.jallavia.qetcher.liferay.client.impl.QetcherJobs;
import de.jallavia.qetcher.liferay.client.impl.QetcherServiceImpl;
import de.jallavia.qetcher.liferay.client.impl.QetcherTimeoutConfig;
import de.jallavia.qetcher.liferay.client.impl.QetcherTrustStoreSupplier;
import de.jallavia.qetcher.liferay.client.impl.abstraction.CacheToolImpl;
import de.jallavia.qetcher.liferay.client.impl.liferay71.ProcessorMediaTypes;
import de.jallavia.qetcher.liferay.client.impl.liferay71.QetcherAudioProcessorImpl;
import de.jallavia.qetcher.liferay.client.impl.liferay71.QetcherDocumentConversionImpl;
import de.jallavia.qetcher.liferay.client.impl.liferay71.QetcherMimeTypesImpl;
import de.jallavia.qetcher.liferay.client.impl.liferay71.QetcherPDFProcessorImpl;
import de.jallavia.qetcher.liferay.client.impl.liferay71.QetcherRawMetadataProcessorImpl;
import de.jallavia.qetcher.liferay.client.impl.liferay71.QetcherTimeoutGet;
import de.jallavia.qetcher.liferay.client.impl.liferay71.QetcherVideoProcessorImpl;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * The bundle's components created as SCR creates them from their DS annotations: constructed,
 * their references bound through their setters or fields, then activated with the configuration
 * of their PID. Without a Qetcher configuration the components that require one are bound but not
 * activated, so the client service keeps the defunct client it made when its trust store supplier
 * was bound. DocumentConversionUtil hands out the document conversion, and DLProcessorRegistryUtil
 * the processors, as their services are registered with qetcher=true and ranking 1000.
 */
public final class QetcherComponents implements AutoCloseable {
	public static final String CONFIGURATION = "QetcherConfiguration";
	public static final String TRUST_STORE_CONFIGURATION = "QetcherTrustStoreConfiguration";

	public final QetcherTrustStoreSupplier trustStoreSupplier = new QetcherTrustStoreSupplier();
	public final QetcherClientServiceImpl clientService = new QetcherClientServiceImpl();
	public final QetcherTimeoutConfig timeoutConfig = new QetcherTimeoutConfig();
	public final QetcherJobs jobs = new QetcherJobs();
	public final QetcherServiceImpl service = new QetcherServiceImpl();
	public final CacheToolImpl cacheTool = new CacheToolImpl();
	public final QetcherConversionsCache conversionsCache = new QetcherConversionsCache();
	public final QetcherConversionsServiceImpl conversionsService = new QetcherConversionsServiceImpl();
	public final QetcherTimeoutGet timeoutGet = new QetcherTimeoutGet();
	public final QetcherMimeTypesImpl mimeTypes = new QetcherMimeTypesImpl();
	public final QetcherDocumentConversionImpl documentConversion = new QetcherDocumentConversionImpl();
	public final QetcherRawMetadataProcessorImpl rawMetadataProcessor = new QetcherRawMetadataProcessorImpl();
	public final ProcessorMediaTypes processorMediaTypes = new ProcessorMediaTypes();
	public final QetcherPDFProcessorImpl pdfProcessor = new QetcherPDFProcessorImpl();
	public final QetcherAudioProcessorImpl audioProcessor = new QetcherAudioProcessorImpl();
	public final QetcherVideoProcessorImpl videoProcessor = new QetcherVideoProcessorImpl();

	private ServiceRegistration<DocumentConversion> documentConversionRegistration;
	private final List<ServiceRegistration<DLProcessor>> processorRegistrations = new ArrayList<>();

	/**
	 * @param configuration the Qetcher configuration, null for none
	 * @param trustStoreConfiguration the trust store configuration, null for none
	 * @param liferayMimeTypes Liferay's own MIME types, the (!(qetcher=true)) MimeTypes
	 */
	public QetcherComponents(final Map<String, Object> configuration, final Map<String, Object> trustStoreConfiguration,
			final MimeTypes liferayMimeTypes) throws Exception {
		trustStoreSupplier.activate(trustStoreConfiguration != null ? trustStoreConfiguration : Collections.emptyMap());

		clientService.setTrustStoreSupplier(trustStoreSupplier);

		jobs.setClientService(clientService);
		jobs.setTimeoutConfig(timeoutConfig);

		service.setClientService(clientService);
		service.setQetcherJobs(jobs);
		service.setTimeoutConfig(timeoutConfig);

		conversionsCache.setCacheTool(cacheTool);

		conversionsService.setClientService(clientService);
		conversionsService.setConversionsCache(conversionsCache);

		inject(timeoutGet, "timeoutConfig", timeoutConfig);

		mimeTypes.setQetcherClientService(clientService);
		mimeTypes.setTimeoutGet(timeoutGet);
		mimeTypes.setCacheTool(cacheTool);
		mimeTypes.setLiferayMimeTypes(liferayMimeTypes);

		documentConversion.setQetcherService(service);
		documentConversion.setQetcherConversionsService(conversionsService);

		inject(rawMetadataProcessor, "qetcherService", service);

		pdfProcessor.setQetcherService(service);
		pdfProcessor.afterPropertiesSet();

		audioProcessor.setQetcherService(service);
		audioProcessor.setQetcherConversionsService(conversionsService);
		audioProcessor.setProcessorMediaTypes(processorMediaTypes);

		videoProcessor.setQetcherClientService(clientService);
		videoProcessor.setQetcherJobs(jobs);
		videoProcessor.setQetcherConversionsService(conversionsService);
		videoProcessor.setProcessorMediaTypes(processorMediaTypes);
		videoProcessor.setTimeoutConfig(timeoutConfig);

		final Map<String, Object> serviceProperties = new HashMap<>();
		serviceProperties.put("qetcher", true);
		serviceProperties.put("service.ranking", 1000);
		processorRegistrations.add(RegistryUtil.getRegistry().registerService(DLProcessor.class, pdfProcessor, serviceProperties));

		if (configuration != null) {
			clientService.activate(configuration);
			conversionsService.activate(configuration);
			documentConversion.activate(configuration);
			audioProcessor.activate(configuration);
			videoProcessor.activate(configuration);

			processorRegistrations.add(RegistryUtil.getRegistry().registerService(DLProcessor.class, audioProcessor, serviceProperties));
			processorRegistrations.add(RegistryUtil.getRegistry().registerService(DLProcessor.class, videoProcessor, serviceProperties));
			documentConversionRegistration = RegistryUtil.getRegistry().registerService(DocumentConversion.class, documentConversion,
					serviceProperties);
		}
	}

	/**
	 * The configuration of a PID from the host's properties: the values of the keys "pid.name",
	 * under their names; null when there are none.
	 */
	public static Map<String, Object> configuration(final Properties properties, final String pid) {
		final Map<String, Object> configuration = new HashMap<>();
		for (final String key : properties.stringPropertyNames()) {
			if (key.startsWith(pid + ".")) {
				configuration.put(key.substring(pid.length() + 1), properties.getProperty(key));
			}
		}
		return configuration.isEmpty() ? null : configuration;
	}

	private static void inject(final Object component, final String fieldName, final Object reference) throws ReflectiveOperationException {
		final Field field = component.getClass().getDeclaredField(fieldName);
		field.setAccessible(true);
		field.set(component, reference);
	}

	/**
	 * Deactivates the components as SCR does when the bundle stops.
	 */
	@Override
	public void close() {
		if (documentConversionRegistration != null) {
			documentConversionRegistration.unregister();
		}
		processorRegistrations.forEach(ServiceRegistration::unregister);
		clientService.closeClient();
	}
}
