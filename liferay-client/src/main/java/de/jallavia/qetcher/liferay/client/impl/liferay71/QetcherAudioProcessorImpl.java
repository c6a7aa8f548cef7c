/*
 * Provides audio previews by sending file content to the Qetcher service. It registers as a
 * configuration-required OSGi component with service ranking 1000 and a qetcher=true property.
 * activate turns the configuration properties into a QetcherConfiguration, which then decides
 * whether isSupported checks the conversion service's "audio" registry or the inherited
 * liferayAudioMimeTypes. generateAudio either copies from a source version or, for each preview
 * type, streams the destination content into generateAudioQetcher. That method converts into a
 * temp file, adds it to the store under PREVIEW_PATH and deletes the temp file.
 */
package de.jallavia.qetcher.liferay.client.impl.liferay71;

import com.liferay.document.library.kernel.exception.NoSuchFileEntryException;
import com.liferay.document.library.kernel.util.AudioProcessor;
import com.liferay.document.library.kernel.util.DLUtil;
import com.liferay.portal.configuration.metatype.bnd.util.ConfigurableUtil;
import com.liferay.portal.kernel.repository.model.FileVersion;
import com.liferay.portal.kernel.util.FileUtil;

import de.jallavia.qetcher.client.model.v1.MediaType;
import de.jallavia.qetcher.liferay.client.QetcherConversionsService;
import de.jallavia.qetcher.liferay.client.QetcherService;
import de.jallavia.qetcher.liferay.client.impl.QetcherConfiguration;

import java.io.File;
import java.io.InputStream;
import java.util.Map;
import java.util.Set;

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
public class QetcherAudioProcessorImpl extends QetcherAudioProcessorImplBoilerplate implements AudioProcessor {
	private static final Logger LOG = LoggerFactory.getLogger(QetcherAudioProcessorImpl.class);

	private QetcherService qetcherService;
	private QetcherConversionsService qetcherConversionsService;
	private ProcessorMediaTypes processorMediaTypes;
	private QetcherConfiguration qetcherConfiguration;

	@Reference
	public void setQetcherService(QetcherService qetcherService) {
		this.qetcherService = qetcherService;
	}

	@Reference
	public void setQetcherConversionsService(QetcherConversionsService qetcherConversionsService) {
		this.qetcherConversionsService = qetcherConversionsService;
	}

	@Reference
	public void setProcessorMediaTypes(ProcessorMediaTypes processorMediaTypes) {
		this.processorMediaTypes = processorMediaTypes;
	}

	@Activate
	@Modified
	public synchronized void activate(final Map<String, Object> configurationProperties) throws Exception {
		LOG.debug("Configuration was set");
		// Because of @Modified, each configuration update replaces the configuration and runs the
		// superclass setup again with the new values in place.
		setQetcherConfiguration(ConfigurableUtil.createConfigurable(QetcherConfiguration.class, configurationProperties));
		super.afterPropertiesSet();
	}

	private void setQetcherConfiguration(final QetcherConfiguration qetcherConfiguration) {
		this.qetcherConfiguration = qetcherConfiguration;
	}

	@Override
	public boolean isSupported(final String mimeType) {
		if (getAudioMimeTypes().contains(mimeType)) {
			LOG.debug("Supported audio type: {}", mimeType);
			return true;
		} else {
			LOG.debug("Unsupported audio type: {}", mimeType);
			return false;
		}
	}

	public Set<String> getAudioMimeTypes() {
		// With useAllSupportedAudioTypes set, the answer follows whatever the conversion service
		// currently lists for "audio", so isSupported can change without a redeploy.
		if (qetcherConfiguration.useAllSupportedAudioTypes()) {
			return qetcherConversionsService.getSourceMediaTypesForRegistry("audio");
		} else {
			return liferayAudioMimeTypes;
		}
	}

	@Override
	public void generateAudio(final FileVersion sourceFileVersion, final FileVersion destinationFileVersion)
			throws Exception {

		try {
			// When a source version is given, previews are copied from it instead of being
			// converted again.
			if (sourceFileVersion != null) {
				copy(sourceFileVersion, destinationFileVersion);

				return;
			}

			// Conversion is skipped when the destination already has audio or already has its
			// previews.
			if (_hasAudio(destinationFileVersion)) {
				return;
			}

			if (hasPreviews(destinationFileVersion)) {
				return;
			}

			// A new content stream is opened for each preview type because one conversion consumes
			// it. A failure for one type is logged and the loop goes on with the next type.
			for (final String previewType : _PREVIEW_TYPES) {
				try {
					try (InputStream inputStream = destinationFileVersion.getContentStream(false)) {
						generateAudioQetcher(destinationFileVersion, inputStream, previewType);
					}
				} catch (NoSuchFileEntryException nsfee) {
					if (LOG.isDebugEnabled()) {
						LOG.debug("File entry not found", nsfee);
					}
				}
				catch (Exception e) {
					LOG.error("Error generating audio for file version " + destinationFileVersion.getFileVersionId(), e);
				}
			}
		} catch (NoSuchFileEntryException nsfee) {
			if (LOG.isDebugEnabled()) {
				LOG.debug("File entry not found", nsfee);
			}
		} finally {
			// Runs on every exit, including early returns and exceptions that propagate, so the id
			// never stays in _fileVersionIds.
			_fileVersionIds.remove(
					destinationFileVersion.getFileVersionId());
		}
	}

	private void generateAudioQetcher(final FileVersion fileVersion, final InputStream inputStream, final String containerType) throws Exception {
		// This per-type check keeps an existing preview of this container type from being
		// regenerated.
		if (hasPreview(fileVersion, containerType)) {
			return;
		}

		// The same id names the temp file and makes up the referrer sent to the service.
		final String tempFileId = DLUtil.getTempFileId(fileVersion.getFileEntryId(), fileVersion.getVersion());

		final File previewTempFile = getPreviewTempFile(tempFileId, containerType);

		try {
			final MediaType fromMediaType = processorMediaTypes.getMediaType(fileVersion);
			final MediaType toMediaType = processorMediaTypes.getContainerMediaType(containerType);
			final String referrer = "liferay-audioprocessor-id=" + tempFileId;

			LOG.info("Converting file version {} from {} to {}", fileVersion.getFileVersionId(), fromMediaType, toMediaType);
			qetcherService.convertToFile(inputStream, previewTempFile.toPath(), fromMediaType, toMediaType, referrer);

			addFileToStore(fileVersion.getCompanyId(), PREVIEW_PATH, getPreviewFilePath(fileVersion, containerType), previewTempFile);
		} finally {
			// The temp file is removed even when conversion or storing fails.
			FileUtil.delete(previewTempFile);
		}
	}
}
