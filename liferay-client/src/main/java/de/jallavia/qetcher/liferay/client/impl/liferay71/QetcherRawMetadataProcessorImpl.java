/*
 * Implements the platform's raw metadata processing by sending a file to QetcherService for
 * conversion from application/octet-stream to JSON with extractMetadata=true, then turning that
 * JSON into DDM form values. getRawMetadataMap runs the chain extractMetadata, extractRawMetadata,
 * parseJson, toStringMap and then createDDMFormValuesMap. The last step keeps only keys listed in
 * metadata-mapping.properties and renames them to the DDM field names given there. The mapping is
 * read once per instance at construction, while the reflected key fields are gathered once per
 * class into a static map that getFields returns.
 */
package de.jallavia.qetcher.liferay.client.impl.liferay71;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.liferay.dynamic.data.mapping.kernel.DDMForm;
import com.liferay.dynamic.data.mapping.kernel.DDMFormField;
import com.liferay.dynamic.data.mapping.kernel.DDMFormFieldValue;
import com.liferay.dynamic.data.mapping.kernel.DDMFormValues;
import com.liferay.dynamic.data.mapping.kernel.UnlocalizedValue;
import com.liferay.exportimport.kernel.lar.PortletDataContext;
import com.liferay.portal.kernel.exception.PortalException;
import com.liferay.portal.kernel.exception.SystemException;
import com.liferay.portal.kernel.metadata.RawMetadataProcessor;
import com.liferay.portal.kernel.repository.model.FileEntry;
import com.liferay.portal.kernel.util.LocaleUtil;
import com.liferay.portal.kernel.xml.Element;

import de.jallavia.micro.annotations.VisibleForTesting;
import de.jallavia.micro.maps.Maps;
import de.jallavia.qetcher.client.model.v1.MediaType;
import de.jallavia.qetcher.client.model.v1.MediaTypes;
import de.jallavia.qetcher.liferay.client.QetcherService;
import de.jallavia.qetcher.liferay.client.impl.liferay71.scr.PropertiesFiles;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Reference;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component(immediate = true, property = {
		"qetcher:Boolean=true",
		// Make sure this implementation has a higher ranking than the standard one
		"service.ranking:Integer=1000"
})
public class QetcherRawMetadataProcessorImpl implements RawMetadataProcessor {
	private static final Logger LOG = LoggerFactory.getLogger(QetcherRawMetadataProcessorImpl.class);

	// The input is always declared as generic bytes, so the file extension reaches the service
	// only through the referrer string.
	private static final MediaType METADATA_FROM = MediaType.valueOf("application/octet-stream");
	private static final MediaType METADATA_TO = MediaTypes.JSON
			.withParameter("extractMetadata", "true");
	// Jackson needs a TypeReference to keep the generic map type when it parses into
	// HashMap<String, Object>.
	private static final TypeReference<HashMap<String, Object>> JSON_MAP_TYPE = new TypeReference<HashMap<String, Object>>() {};

	// Filled only by the static block below, under the single TIKA_RAW_METADATA key inherited from
	// the interface.
	private static final Map<String, Field[]> fields = new HashMap<>();

	private final ObjectMapper objectMapper = new ObjectMapper();
	// Runs during construction, so if the mapping resource cannot be read, creating the instance
	// fails with UncheckedIOException.
	private final Map<String, String> metadataMapping = loadMetadataMapping();

	static {
		final List<Field> allFields = new ArrayList<>();

		_addFields(QetcherRawMetadataProcessorFields.ClimateForcast.class, allFields);
		_addFields(QetcherRawMetadataProcessorFields.CreativeCommons.class, allFields);
		_addFields(QetcherRawMetadataProcessorFields.DublinCore.class, allFields);
		_addFields(QetcherRawMetadataProcessorFields.Geographic.class, allFields);
		_addFields(QetcherRawMetadataProcessorFields.HttpHeaders.class, allFields);
		_addFields(QetcherRawMetadataProcessorFields.Message.class, allFields);
		_addFields(QetcherRawMetadataProcessorFields.Office.class, allFields);
		_addFields(QetcherRawMetadataProcessorFields.OfficeOpenXMLCore.class, allFields);
		_addFields(QetcherRawMetadataProcessorFields.TIFF.class, allFields);
		_addFields(QetcherRawMetadataProcessorFields.TikaMetadataKeys.class, allFields);
		_addFields(QetcherRawMetadataProcessorFields.TikaMimeKeys.class, allFields);
		_addFields(QetcherRawMetadataProcessorFields.XMPDM.class, allFields);

		// The reflected fields from the twelve key classes all go into one array, class by class
		// in the order listed above.
		fields.put(TIKA_RAW_METADATA, allFields.toArray(new Field[allFields.size()]));
	}

	// Injected by the component framework; extractRawMetadata uses it for every conversion.
	@Reference
	private QetcherService qetcherService;

	@Override
	public Map<String, Field[]> getFields() {
		return fields;
	}

	@Override
	public void exportGeneratedFiles(PortletDataContext portletDataContext, FileEntry fileEntry,
			Element fileEntryElement) {

	}

	@Override
	public void importGeneratedFiles(PortletDataContext portletDataContext, FileEntry fileEntry,
			FileEntry importedFileEntry, Element fileEntryElement) throws Exception {

	}

	@Override
	public Map<String, DDMFormValues> getRawMetadataMap(final String extension, final String mimeType, final File file) throws PortalException {
		// The file stays open until the whole conversion has returned. The catch covers opening
		// and closing the file, including a missing file, because the inner call reports its own
		// I/O failures as SystemException.
		try (final InputStream in = new FileInputStream(file)) {
			return getRawMetadataMap(extension, mimeType, in);
		} catch (final IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	@Override
	public Map<String, DDMFormValues> getRawMetadataMap(final String extension, final String mimeType, final InputStream inputStream) throws PortalException {
		// The referrer carries the extension, e.g. extension "pdf" gives "metadata-pdf". The
		// stream is not closed here, so the caller stays responsible for closing it.
		final Map<String, String> metadata = extractMetadata(inputStream, "metadata-" + extension);
		return createDDMFormValuesMap(metadata);
	}

	@VisibleForTesting
	protected Map<String, DDMFormValues> createDDMFormValuesMap(final Map<String, String> metadata) {
		final Map<String, DDMFormValues> ddmFormValuesMap = new HashMap<>();
		// Empty metadata, and metadata that matches no mapped key, both produce an empty map
		// rather than an entry with no values.
		if (metadata == null || metadata.isEmpty()) {
			return ddmFormValuesMap;
		}

		final DDMFormValues ddmFormValues = createDDMFormValues(metadata);
		final Map<String, List<DDMFormFieldValue>> ddmFormFieldsValuesMap =
				ddmFormValues.getDDMFormFieldValuesMap();

		final Set<String> names = ddmFormFieldsValuesMap.keySet();

		if (names.isEmpty()) {
			return ddmFormValuesMap;
		}

		// Example: metadata {"dc:title": "Report", "foo": "x"}, with a mapping entry for dc:title
		// only, yields one entry holding one field value; "foo" is dropped.
		ddmFormValuesMap.put(TIKA_RAW_METADATA, ddmFormValues);
		return ddmFormValuesMap;
	}

	private DDMFormValues createDDMFormValues(final Map<String, String> metadata) {
		final Locale defaultLocale = LocaleUtil.getDefault();

		final DDMForm ddmForm = createDDMForm(defaultLocale);

		final DDMFormValues ddmFormValues = new DDMFormValues(ddmForm);

		ddmFormValues.addAvailableLocale(defaultLocale);
		ddmFormValues.setDefaultLocale(defaultLocale);

		// Iterates the mapping's keys rather than the metadata, so metadata keys absent from the
		// mapping are ignored, and empty strings are skipped just like missing values.
		for (final String tikaName : getTikaPropertyNames()) {
			final String value = metadata.get(tikaName);
			if (value != null && !value.isEmpty()) {
				final String liferayName = getLiferayDdmFieldName(tikaName);
				LOG.debug("Metadata name '{}' with value '{}'", liferayName, value);
				// Each field added to the form gets a value with the same name, which is what ties
				// the value to the field just created.
				final DDMFormField ddmFormField = createTextDDMFormField(liferayName);
				ddmForm.addDDMFormField(ddmFormField);

				final DDMFormFieldValue ddmFormFieldValue = new DDMFormFieldValue();
				ddmFormFieldValue.setName(liferayName);
				ddmFormFieldValue.setValue(new UnlocalizedValue(value));

				ddmFormValues.addDDMFormFieldValue(ddmFormFieldValue);
			}
		}

		return ddmFormValues;
	}

	private DDMForm createDDMForm(final Locale defaultLocale) {
		final DDMForm ddmForm = new DDMForm();

		ddmForm.addAvailableLocale(defaultLocale);
		ddmForm.setDefaultLocale(defaultLocale);

		return ddmForm;
	}

	private DDMFormField createTextDDMFormField(final String name) {
		final DDMFormField ddmFormField = new DDMFormField(name, "text");
		ddmFormField.setDataType("string");
		return ddmFormField;
	}

	private Collection<String> getTikaPropertyNames() {
		return metadataMapping.keySet();
	}

	private String getLiferayDdmFieldName(final String tikaPropertyName) {
		// Throws NullPointerException if the mapping stores a null value for this key; the key
		// itself is always present because callers take it from the same map's key set.
		return Objects.requireNonNull(metadataMapping.get(tikaPropertyName));
	}

	private static void _addFields(final Class<?> clazz, final List<Field> fields) {
		for (final Field field : clazz.getFields()) {
			fields.add(field);
		}
	}

	private Map<String, String> loadMetadataMapping() {
		// The resource is looked up relative to this class's package, and loadMap is given a
		// LinkedHashMap supplier for the map it builds.
		try (final InputStream in = getClass().getResourceAsStream("metadata-mapping.properties")) {
			return PropertiesFiles.loadMap(in, LinkedHashMap::new);
		} catch (final IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	@VisibleForTesting
	protected Map<String, String> extractMetadata(final InputStream inputStream, final String referrer) throws PortalException, SystemException {
		LOG.info("Getting metadata with referrer '{}'", referrer);

		Map<String, Object> rawMetadata;
		try {
			rawMetadata = extractRawMetadata(inputStream, referrer);
		} catch (final IOException e) {
			// An IOException from either the service call or the JSON parsing is rethrown as the
			// platform's SystemException.
			throw new SystemException(e);
		}

		return toStringMap(rawMetadata);
	}

	@VisibleForTesting
	protected Map<String, String> toStringMap(final Map<String, Object> rawMetadata) {
		final HashMap<String, String> metadata = Maps.newHashMap(rawMetadata.size());
		for (final Map.Entry<String, Object> e : rawMetadata.entrySet()) {
			final String name = e.getKey();
			final Object value = e.getValue();
			// Only scalars are kept, converted to text: 640 becomes "640" and true becomes "true".
			// JSON objects, arrays and nulls are dropped.
			if (value instanceof String || value instanceof Number || value instanceof Boolean) {
				LOG.debug("Metadata: {} -> '{}'", name, value);
				metadata.put(name, String.valueOf(value));
			}
		}
		return metadata;
	}

	@VisibleForTesting
	protected Map<String, Object> extractRawMetadata(final InputStream inputStream, final String referrer) throws IOException {
		// The whole JSON response is held as a byte array before parsing.
		final byte[] json = qetcherService.convertToByteArray(inputStream, METADATA_FROM, METADATA_TO, referrer);
		return parseJson(json);
	}

	@VisibleForTesting
	protected Map<String, Object> parseJson(final byte[] json) throws IOException {
		// The top-level JSON value must be an object; anything else makes Jackson throw an
		// IOException, which extractMetadata turns into SystemException.
		return objectMapper.readValue(json, JSON_MAP_TYPE);
	}
}
