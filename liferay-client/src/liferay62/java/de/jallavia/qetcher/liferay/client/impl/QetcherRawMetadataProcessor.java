/*
 * Extracts document metadata by sending the stream to the Qetcher conversion service as
 * octet-stream, asking for JSON with extractMetadata=true. The JSON reply is parsed into a map,
 * and only top-level string values are kept under their original names. IO failures during
 * conversion or parsing are rethrown as Liferay's SystemException.
 */
package de.jallavia.qetcher.liferay.client.impl;

import com.liferay.portal.kernel.exception.PortalException;
import com.liferay.portal.kernel.exception.SystemException;

import de.jallavia.qetcher.client.jackson.core.type.TypeReference;
import de.jallavia.qetcher.client.jackson.databind.ObjectMapper;
import de.jallavia.qetcher.client.maps.Maps;
import de.jallavia.qetcher.client.model.v1.MediaType;
import de.jallavia.qetcher.client.model.v1.MediaTypes;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class QetcherRawMetadataProcessor {
	private static final Logger LOG = LoggerFactory.getLogger(QetcherRawMetadataProcessor.class);

	private static final MediaType METADATA_FROM = MediaType.valueOf("application/octet-stream");
	private static final MediaType METADATA_TO = MediaTypes.JSON.withParameter("extractMetadata", "true");

	public Map<String, String> extractMetadata(final InputStream inputStream, final String referrer) throws PortalException, SystemException {
		LOG.info("Getting metadata with referrer '{}'", referrer);
		final Map<String, Object> rawMetadata;
		try {
			rawMetadata = extractRawMetadata(inputStream, referrer);
		} catch (final IOException e) {
			throw new SystemException(e);
		}

		final HashMap<String, String> metadata = Maps.newHashMap(rawMetadata.size());

		for (final Map.Entry<String, Object> e : rawMetadata.entrySet()) {
			final String name = e.getKey();
			final Object value = e.getValue();
			// Numbers, booleans, nulls, nested objects and arrays are dropped.
			if (value instanceof String) {
				LOG.debug("Metadata: {} -> '{}'", name, value);
				metadata.put(name, (String) value);
			}
		}

		return metadata;
	}

	private Map<String, Object> extractRawMetadata(final InputStream inputStream, final String referrer) throws IOException {
		// The whole JSON reply is buffered in memory before parsing.
		final ByteArrayOutputStream bout = new ByteArrayOutputStream();
		QetcherLiferayServiceUtil.convert(inputStream, bout, METADATA_FROM, METADATA_TO, referrer);

		final byte[] json = bout.toByteArray();
		return parseJson(json);
	}

	private Map<String, Object> parseJson(final byte[] json) throws IOException {
		// The anonymous subclass keeps the generic type at runtime, so Jackson builds a HashMap of
		// String to Object.
		final TypeReference<HashMap<String, Object>> stringMap = new TypeReference<HashMap<String, Object>>() {
			// Empty
		};
		final ObjectMapper objectMapper = new ObjectMapper();
		return objectMapper.readValue(json, stringMap);
	}
}
