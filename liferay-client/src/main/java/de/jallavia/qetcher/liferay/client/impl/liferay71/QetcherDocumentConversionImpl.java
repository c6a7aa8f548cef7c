/*
 * Converts documents through the Qetcher service and writes results to
 * tmpDir/liferay/document_conversion/<id>.<extension>. convert holds a per-id lock, returns an
 * existing file when the conversion cache is enabled, and otherwise converts. Before converting it
 * maps both extensions to media types with MimeTypesUtil, and it deletes partial output on
 * failure. getConversions asks the conversions service for target extensions, and
 * isConvertBeforeCompare and isComparableVersion build on that list. activate must have set the
 * configuration before convert runs.
 */
package de.jallavia.qetcher.liferay.client.impl.liferay71;

import com.liferay.document.library.kernel.document.conversion.DocumentConversion;
import com.liferay.petra.string.StringBundler;
import com.liferay.petra.string.StringPool;
import com.liferay.portal.configuration.metatype.bnd.util.ConfigurableUtil;
import com.liferay.portal.kernel.util.FileUtil;
import com.liferay.portal.kernel.util.MimeTypesUtil;
import com.liferay.portal.kernel.util.PropsKeys;
import com.liferay.portal.kernel.util.PropsUtil;
import com.liferay.portal.kernel.util.SystemProperties;

import de.jallavia.micro.annotations.VisibleForTesting;
import de.jallavia.qetcher.client.QetcherClientException;
import de.jallavia.qetcher.client.model.v1.MediaType;
import de.jallavia.qetcher.liferay.client.QetcherConversionsService;
import de.jallavia.qetcher.liferay.client.QetcherService;
import de.jallavia.qetcher.liferay.client.impl.QetcherConfiguration;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Map;

import org.osgi.service.component.annotations.Activate;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.ConfigurationPolicy;
import org.osgi.service.component.annotations.Modified;
import org.osgi.service.component.annotations.Reference;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component(
		immediate = true,
		property = {
				"qetcher:Boolean=true",
				"service.ranking:Integer=1000"
		},
		configurationPid = "de.jallavia.qetcher.liferay.client.impl.QetcherConfiguration",
		configurationPolicy = ConfigurationPolicy.REQUIRE
)
public class QetcherDocumentConversionImpl implements DocumentConversion {
	private static final String APPLICATION_OCTETSTREAM = "application/octet-stream";

	private static final Logger LOG = LoggerFactory.getLogger(QetcherDocumentConversionImpl.class);

	// Entries are matched either as "*" or as a period followed by the extension.
	private final String[] comparableFileExtensions;
	private final String tmpDir;
	// Serializes conversions per id so that two calls never write the same target file at once.
	private final MultiLock conversionLock;

	private QetcherService qetcherService;
	private QetcherConversionsService qetcherConversionsService;
	private QetcherConfiguration configuration;

	public QetcherDocumentConversionImpl() {
		// The public constructor reads the portal's comparable-extension property and the system
		// temp directory.
		this(PropsUtil.getArray(PropsKeys.DL_COMPARABLE_FILE_EXTENSIONS), SystemProperties.get(SystemProperties.TMP_DIR));
	}

	@VisibleForTesting
	protected QetcherDocumentConversionImpl(final String[] comparableFileExtensions, final String tmpDir) {
		this.comparableFileExtensions = comparableFileExtensions;
		this.tmpDir = tmpDir;
		this.conversionLock = new MultiLock();
	}

	@Reference
	public void setQetcherService(final QetcherService qetcherService) {
		this.qetcherService = qetcherService;
	}

	@Reference
	public void setQetcherConversionsService(final QetcherConversionsService qetcherConversionsService) {
		this.qetcherConversionsService = qetcherConversionsService;
	}

	@Activate
	@Modified
	public synchronized void activate(final Map<String, Object> configurationProperties) {
		LOG.debug("Configuration was set");
		setConfiguration(ConfigurableUtil.createConfigurable(QetcherConfiguration.class, configurationProperties));
	}

	@VisibleForTesting
	protected void setConfiguration(final QetcherConfiguration configuration) {
		this.configuration = configuration;
	}

	@Override
	public void disconnect() {}

	@Override
	public File convert(
			String id, InputStream inputStream, String sourceExtension,
			String targetExtension)
			throws IOException {

		final Path targetFile = Paths.get(getFilePath(id, targetExtension));
		// The lock spans both the existence check and the conversion, so a second caller with the
		// same id waits and then gets the finished file when the cache is on.
		try (MultiLock.Lock lock = conversionLock.lock(id)) {
			// With the cache disabled, every call converts again and overwrites the target.
			if (configuration.documentConversionCacheEnabled() && Files.exists(targetFile)) {
				LOG.debug("Document conversion cache hit for id {}", id);
				return targetFile.toFile();
			} else {
				LOG.debug("Document conversion cache miss for id {}", id);
				try {
					return doConvert(id, inputStream, sourceExtension, targetExtension, targetFile);
				} catch (Exception ex) {
					// Partial output is removed so that a later cached call does not return a
					// broken file. The original exception is rethrown, whether it is an
					// IOException or an unchecked one such as QetcherClientException.
					FileUtil.delete(targetFile.toFile());
					throw ex;
				}
			}
		}
	}

	private File doConvert(String id, InputStream inputStream, String sourceExtension, String targetExtension, Path targetFile) throws IOException {
		final MediaType fromMediaType = getMediaTypeForExtension(sourceExtension);
		final MediaType toMediaType = getMediaTypeForExtension(targetExtension);
		final String referrer = "liferay-conversion-id=" + id;
		final Path targetDir = targetFile.getParent();
		// Creates tmpDir/liferay/document_conversion on first use and does nothing if it already
		// exists.
		Files.createDirectories(targetDir);
		LOG.info("Starting conversion with referrer '{}': {} -> {}", referrer, fromMediaType, toMediaType);
		qetcherService.convertToFile(inputStream, targetFile, fromMediaType, toMediaType, referrer);
		return targetFile.toFile();
	}

	public MediaType getMediaTypeForExtension(final String extension) {
		final String mediaTypeString = MimeTypesUtil.getExtensionContentType(extension);
		// A null or octet-stream result means the extension is unknown. The unchecked exception
		// propagates out of convert after the target is deleted.
		if (mediaTypeString == null || APPLICATION_OCTETSTREAM.equals(mediaTypeString)) {
			throw new QetcherClientException("Unable to map extension to media type: " + extension);
		}
		return MediaType.valueOf(mediaTypeString);
	}

	@Override
	public String[] getConversions(String extension) {
		return qetcherConversionsService.getTargetExtensionsForExtension(extension);
	}

	@Override
	public String getFilePath(String id, String targetExtension) {
		// Example: tmpDir "/tmp", id "123" and extension "pdf" give
		// "/tmp/liferay/document_conversion/123.pdf", which is also the path convert checks for a
		// cache hit.
		StringBundler sb = new StringBundler(5);
		sb.append(tmpDir);
		sb.append("/liferay/document_conversion/");
		sb.append(id);
		sb.append(".");
		sb.append(targetExtension);
		return sb.toString();
	}

	@Override
	public boolean isComparableVersion(String extension) {
		boolean enabled = false;

		// For example, "doc" becomes ".doc", which matches a ".doc" entry or "*".
		String periodAndExtension = StringPool.PERIOD.concat(extension);
		for (String comparableFileExtension : comparableFileExtensions) {
			if (StringPool.STAR.equals(comparableFileExtension)
					|| periodAndExtension.equals(comparableFileExtension)) {

				enabled = true;

				break;
			}
		}

		if (!enabled) {
			return false;
		}

		// Plain-text formats can be compared directly without any conversion.
		if (extension.equals("css") || extension.equals("htm")
				|| extension.equals("html") || extension.equals("js")
				|| extension.equals("txt") || extension.equals("xml")) {

			return true;
		}
		else {
			try {
				// Any other extension is comparable only if it can be converted to txt. Errors
				// from the conversions service are logged and treated as not comparable.
				if (isEnabled() && isConvertBeforeCompare(extension)) {
					return true;
				}
				else {
					return false;
				}
			}
			catch (Exception e) {
				LOG.error(
						"Error in {}.isComparableVersion('{}')",
						this.getClass().getSimpleName(), extension, e);

				return false;
			}
		}
	}

	@Override
	public boolean isConvertBeforeCompare(String extension) {
		// Text needs no conversion before comparing.
		if (extension.equals("txt")) {
			return false;
		}

		// For example, "docx" with targets [pdf, txt] returns true.
		for (String conversion : getConversions(extension)) {
			if (conversion.equals("txt")) {
				return true;
			}
		}

		return false;
	}

	@Override
	public boolean isEnabled() {
		return true;
	}

}
