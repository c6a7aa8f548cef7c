// Stands in for Liferay 7.1's document library, which cannot be had here: the DLAppService and
// DLAppLocalService behind DLAppServiceUtil and DLAppLocalServiceUtil with their FileEntry and
// FileVersion, the DL behind DLUtil (temp file ids, divided paths), the DLProcessorRegistry
// behind DLProcessorRegistryUtil (previewable size, the registered processors) and the portal's
// image processor behind ImageProcessorUtil. Entries are files on disk that were added.
package de.jallavia.qetcher.stub.liferay;

import com.liferay.document.library.kernel.exception.NoSuchFileEntryException;
import com.liferay.document.library.kernel.model.DLProcessorConstants;
import com.liferay.document.library.kernel.service.DLAppLocalService;
import com.liferay.document.library.kernel.service.DLAppService;
import com.liferay.document.library.kernel.util.DL;
import com.liferay.document.library.kernel.util.DLProcessor;
import com.liferay.document.library.kernel.util.DLProcessorRegistry;
import com.liferay.document.library.kernel.util.ImageProcessor;
import com.liferay.portal.kernel.exception.PortalException;
import com.liferay.portal.kernel.repository.model.FileEntry;
import com.liferay.portal.kernel.repository.model.FileVersion;
import com.liferay.portal.kernel.util.GetterUtil;
import com.liferay.portal.kernel.util.MimeTypesUtil;
import com.liferay.portal.kernel.util.PropsUtil;
import com.liferay.registry.Registry;
import com.liferay.registry.RegistryUtil;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Date;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.CRC32;

import org.apache.commons.io.FilenameUtils;

/**
 * Each entry has one version, 1.0, and its file entry id, file version id and uuid follow from its
 * title and contents, so the same file gets the same ids in every run and finds the previews the
 * document store kept of it.
 */
final class DocumentLibraryStandIn {
	private static final String VERSION = "1.0";

	private final long companyId;
	private final Map<Long, Document> documents = new ConcurrentHashMap<>();

	DocumentLibraryStandIn(final long companyId) {
		this.companyId = companyId;
	}

	DLAppService appService() {
		return Proxies.of(DLAppService.class, "document library service")
				.on("getFileEntry", this::getFileEntry)
				.on("getFileEntryByUuidAndGroupId", args -> find(document -> document.uuid.equals(args[0]) && document.groupId == (Long) args[1]))
				.build();
	}

	/**
	 * addFileEntry(userId, repositoryId, folderId, sourceFileName, mimeType, title, description,
	 * changeLog, file, serviceContext); without a MIME type it is detected from the file and its
	 * name. The repository is the group.
	 */
	DLAppLocalService appLocalService() {
		return Proxies.of(DLAppLocalService.class, "document library local service")
				.on("getFileEntry", this::getFileEntry)
				.on("addFileEntry", args -> {
					final File file = (File) args[8];
					final String title = (String) args[5];
					final String mimeType = args[4] != null ? (String) args[4] : MimeTypesUtil.getContentType(file, (String) args[3]);
					final Document document = new Document(id(title, file), (Long) args[1], (Long) args[2], title, mimeType, file);
					documents.put(document.fileEntryId, document);
					return document.entry;
				})
				.build();
	}

	static DL dl() {
		return Proxies.of(DL.class, "document library utilities")
				.on("getTempFileId", args -> args[0] + "." + args[1])
				.on("getDividedPath", args -> "/" + args[0])
				.build();
	}

	/**
	 * Files up to dl.file.entry.previewable.processor.max.size bytes get previews; -1 or no value
	 * means any size. The processor of a type is the DLProcessor service of that type in the host's
	 * registry, such as the bundle's processors and the portal's image processor.
	 */
	static DLProcessorRegistry processorRegistry() {
		return Proxies.of(DLProcessorRegistry.class, "document library processor registry")
				.on("isPreviewableSize", args -> {
					final long maxSize = GetterUtil.getLong(PropsUtil.get("dl.file.entry.previewable.processor.max.size"), -1);
					return maxSize < 0 || ((FileVersion) args[0]).getSize() <= maxSize;
				})
				.on("getDLProcessor", args -> {
					// BasicRegistryImpl finds references by the filter alone
					final Registry registry = RegistryUtil.getRegistry();
					return registry.getServiceReferences(DLProcessor.class, "(objectClass=" + DLProcessor.class.getName() + ")").stream()
							.map(registry::getService).filter(processor -> processor.getType().equals(args[0])).findFirst().orElse(null);
				})
				.build();
	}

	/**
	 * The portal's image processor, as far as DLToolImpl reaches it: an image's preview and
	 * thumbnails are the image itself, and their type is the image's own.
	 */
	static DLProcessor imageProcessor() {
		return Proxies.of(ImageDLProcessor.class, "image processor")
				.on("getType", args -> DLProcessorConstants.IMAGE_PROCESSOR)
				.on("getPreviewType", args -> ((FileVersion) args[0]).getExtension())
				.on("getThumbnailType", args -> ((FileVersion) args[0]).getExtension())
				.on("getPreviewAsStream", args -> ((FileVersion) args[0]).getContentStream(false))
				.on("getThumbnailAsStream", args -> ((FileVersion) args[0]).getContentStream(false))
				.on("getPreviewFileSize", args -> ((FileVersion) args[0]).getSize())
				.on("getThumbnailFileSize", args -> ((FileVersion) args[0]).getSize())
				.build();
	}

	/**
	 * The registry hands out DLProcessors, which ImageProcessorUtil casts to ImageProcessor.
	 */
	interface ImageDLProcessor extends DLProcessor, ImageProcessor {
	}

	private FileEntry getFileEntry(final Object[] args) throws PortalException {
		if (args.length == 1) {
			return find(document -> document.fileEntryId == (Long) args[0]);
		}
		return find(document -> document.groupId == (Long) args[0] && document.folderId == (Long) args[1]
				&& document.title.equals(args[2]));
	}

	private FileEntry find(final java.util.function.Predicate<Document> predicate) throws NoSuchFileEntryException {
		return documents.values().stream().filter(predicate).findFirst()
				.orElseThrow(() -> new NoSuchFileEntryException("No such file entry in the document library"))
				.entry;
	}

	private static long id(final String title, final File file) throws IOException {
		final CRC32 crc = new CRC32();
		crc.update(title.getBytes(StandardCharsets.UTF_8));
		crc.update(Files.readAllBytes(file.toPath()));
		return crc.getValue();
	}

	private final class Document {
		private final long fileEntryId;
		private final long groupId;
		private final long folderId;
		private final String uuid;
		private final String title;
		private final String mimeType;
		private final File file;
		private final FileEntry entry;
		private final FileVersion version;

		private Document(final long id, final long groupId, final long folderId, final String title, final String mimeType, final File file) {
			this.fileEntryId = id;
			this.groupId = groupId;
			this.folderId = folderId;
			this.uuid = UUID.nameUUIDFromBytes(Long.toString(id).getBytes(StandardCharsets.UTF_8)).toString();
			this.title = title;
			this.mimeType = mimeType;
			this.file = file;
			this.entry = describe(Proxies.of(FileEntry.class, "file entry " + title))
					.on("getFileVersion", args -> {
						if (args.length == 1 && !VERSION.equals(args[0])) {
							throw new PortalException("No version " + args[0] + " of file entry " + id);
						}
						return getVersion();
					})
					.build();
			this.version = describe(Proxies.of(FileVersion.class, "file version " + title))
					.on("getFileVersionId", args -> fileEntryId)
					.on("getFileEntry", args -> entry)
					.on("isPending", args -> false)
					.build();
		}

		private FileVersion getVersion() {
			return version;
		}

		/**
		 * What file entries and file versions share.
		 */
		private <T> Proxies.Builder<T> describe(final Proxies.Builder<T> builder) {
			return builder
					.on("getCompanyId", args -> companyId)
					.on("getGroupId", args -> groupId)
					.on("getRepositoryId", args -> groupId)
					.on("getFolderId", args -> folderId)
					.on("getFileEntryId", args -> fileEntryId)
					.on("getUuid", args -> uuid)
					.on("getTitle", args -> title)
					.on("getExtension", args -> FilenameUtils.getExtension(file.getName()))
					.on("getMimeType", args -> mimeType)
					.on("getSize", args -> file.length())
					.on("getVersion", args -> VERSION)
					.on("getModifiedDate", args -> new Date(file.lastModified()))
					.on("getContentStream", args -> {
						try {
							return Files.newInputStream(file.toPath());
						} catch (final IOException e) {
							throw new PortalException("Unable to read file entry " + fileEntryId, e);
						}
					});
		}
	}
}
