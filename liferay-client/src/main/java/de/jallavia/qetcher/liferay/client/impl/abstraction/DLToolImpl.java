/*
 * Resolves portal document and image URLs to their content as DocumentLibraryFileContents. The
 * public entry first checks that the thread's company matches the URL host and that the path
 * starts with /documents/ or /image/, then splits path and query. A numeric first segment selects
 * a document-library file entry, served raw, converted, as thumbnail or preview, or scaled.
 * Anything else is an image request resolved by id, user screen name or uuid, with a default image
 * chosen by path keyword as fallback. Image loading and portrait updates go through the ImageTool
 * from LiferayAbstractionFactorySupplier.
 */
package de.jallavia.qetcher.liferay.client.impl.abstraction;

import com.liferay.portal.kernel.image.ImageBag;
import com.liferay.portal.kernel.image.ImageToolUtil;
import com.liferay.portal.kernel.repository.model.FileEntry;
import com.liferay.portal.kernel.repository.model.FileVersion;
import com.liferay.portal.kernel.util.DocumentConversionUtil;
import com.liferay.portal.kernel.util.FileUtil;
import com.liferay.portal.kernel.util.GetterUtil;
import com.liferay.portal.kernel.util.HttpUtil;
import com.liferay.portal.kernel.util.MimeTypesUtil;
import com.liferay.portal.kernel.util.PropsUtil;
import com.liferay.portal.kernel.util.Validator;
import com.liferay.portal.kernel.model.Company;
import com.liferay.portal.kernel.model.User;
import com.liferay.portal.kernel.security.auth.CompanyThreadLocal;
import com.liferay.portal.kernel.security.auth.PrincipalThreadLocal;
import com.liferay.portal.kernel.security.permission.PermissionThreadLocal;
import com.liferay.portal.kernel.service.CompanyLocalServiceUtil;
import com.liferay.portal.kernel.service.UserLocalServiceUtil;
import com.liferay.document.library.kernel.exception.NoSuchFileEntryException;
import com.liferay.portal.kernel.repository.model.FileShortcut;
import com.liferay.document.library.kernel.service.DLAppServiceUtil;
import com.liferay.document.library.kernel.util.DLPreviewableProcessor;
import com.liferay.document.library.kernel.util.DLUtil;
import com.liferay.document.library.kernel.util.ImageProcessorUtil;
import com.liferay.document.library.kernel.util.PDFProcessorUtil;

import de.jallavia.qetcher.liferay.abstraction.DLTool;
import de.jallavia.qetcher.liferay.abstraction.DocumentLibraryFileContents;
import de.jallavia.qetcher.liferay.abstraction.Image;
import de.jallavia.qetcher.liferay.abstraction.LiferayException;
import de.jallavia.qetcher.liferay.client.impl.abstraction.liferay71.LiferayAbstractionFactorySupplier;

import java.awt.image.RenderedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URLDecoder;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.StringTokenizer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DLToolImpl implements DLTool {
	private static final Logger LOG = LoggerFactory.getLogger(DLToolImpl.class);

	@Override
	public String getPreviewPath() {
		return "document_preview/";
	}

	@Override
	public DocumentLibraryFileContents getDocumentLibraryFileContents(final URI uri) {
		// Make sure we're called in the proper context: uri host name must match current company
		// virtual host
		try {
			// The company comes from the calling thread, so this only answers inside a context
			// that has set it; a null or non-positive id returns null.
			final Long companyId = CompanyThreadLocal.getCompanyId();
			if (companyId == null || companyId <= 0) {
				return null;
			}
			final Company company = CompanyLocalServiceUtil.getCompany(companyId);
			// Exact string match against the company's virtual host name; a URI without a host
			// makes this line throw, which the catch below turns into null.
			if (!uri.getHost().equals(company.getVirtualHostname())) {
				return null;
			}

			// Determine if we should handle the uri
			if (!uri.getPath().startsWith("/documents/")
					&& !uri.getPath().startsWith("/image/")) {
				return null;
			}

			return doGetDocumentLibraryFileContents(uri);
		} catch (final Exception e) {
			LOG.warn("Error getting document library file contents", e);
			return null;
		}
	}

	private DocumentLibraryFileContents doGetDocumentLibraryFileContents(final URI uri) throws Exception {
		LOG.debug("Current user: {} - '{}'", PrincipalThreadLocal.getUserId(), PrincipalThreadLocal.getName());
		LOG.debug("Current permission checker: {}", PermissionThreadLocal.getPermissionChecker());

		// Null when the path has fewer than two segments, e.g. /documents alone.
		final String[] pathArray = getPathArray(uri);
		if (pathArray == null) {
			return null;
		}

		final Map<String, String> parameters = getParameters(uri);
		LOG.debug("Parameters: {}", parameters);

		// Document URLs start with a shortcut or group id, so they are numeric; image URLs start
		// with a keyword such as user_portrait and go to the image lookup. Example:
		// /documents/20143/0/report.pdf gives [20143, 0, report.pdf] and is served as a file
		// entry.
		if (Validator.isNumber(pathArray[0])) {
			return getDocumentLibraryFileContents(pathArray, parameters);
		}

		// getDefault is true here, so a keyword path with no matching image can still yield a
		// default logo or portrait.
		final Image image = getImage(true, parameters, pathArray);
		if (image != null) {
			return getImageContents(image, parameters);
		}

		return null;
	}

	/**
	 * Splits the raw query on '&' and URL-decodes names and values as UTF-8, so '+' becomes a
	 * space. Example: a=1&b&=x&c=&a=2 gives {a=2, b=, c=}: a pair starting with '=' is skipped, a
	 * pair without '=' or with nothing after it gets an empty value, and a repeated name keeps its
	 * last value.
	 */
	protected Map<String, String> getParameters(final URI uri) {
		final String query = uri.getRawQuery();
		// Collections.emptyMap is immutable, so callers must not add to the returned map.
		if (query == null || query.isEmpty()) {
			return Collections.emptyMap();
		}
		final Map<String, String> parameters = new HashMap<>();
		final StringTokenizer st = new StringTokenizer(query, "&");
		while (st.hasMoreTokens()) {
			final String keyValuePair = st.nextToken();
			final int idx = keyValuePair.indexOf('=');
			if (idx == 0) {
				continue;
			} else if (idx == -1) {
				parameters.put(urlDecode(keyValuePair), "");
			} else if (idx == keyValuePair.length() - 1) {
				parameters.put(urlDecode(keyValuePair.substring(0, idx)), "");
			} else {
				parameters.put(urlDecode(keyValuePair.substring(0, idx)), urlDecode(keyValuePair.substring(idx + 1)));
			}
		}
		return parameters;
	}

	private String urlDecode(final String s) {
		try {
			// UTF-8 is a charset every JVM must support, so the wrapped exception is not expected
			// in practice.
			return URLDecoder.decode(s, "UTF-8");
		} catch (final UnsupportedEncodingException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Drops the first segment (documents or image) and returns the rest; StringTokenizer skips
	 * empty segments from doubled slashes. Example: /image/user_portrait gives [user_portrait].
	 */
	protected String[] getPathArray(final URI uri) {
		final StringTokenizer st = new StringTokenizer(uri.getPath(), "/");

		final int count = st.countTokens();

		if (count < 2) {
			return null;
		}

		st.nextToken();

		final String[] pathArray = new String[count - 1];

		for (int i = 0; i < count - 1; i++) {
			pathArray[i] = st.nextToken();
		}

		return pathArray;
	}

	/**
	 * Finds the entry and version, then picks one output in this order: scaled image when height
	 * or width is given, image thumbnail, document thumbnail, preview page, image preview, and
	 * finally the raw content, optionally converted to targetExtension.
	 */
	private DocumentLibraryFileContents getDocumentLibraryFileContents(final String[] pathArray, final Map<String, String> parameters) throws Exception {
		final FileEntry fileEntry = getFileEntry(pathArray);

		if (fileEntry == null) {
			throw new NoSuchFileEntryException();
		}

		boolean converted = false;

		String version = parameters.get("version");

		// Without a version parameter the entry's current version is used, when the entry reports
		// one.
		if (Validator.isNull(version) && Validator.isNotNull(fileEntry.getVersion())) {
			version = fileEntry.getVersion();
		}

		final FileVersion fileVersion = fileEntry.getFileVersion(version);

		// A positive height or width bypasses every thumbnail and conversion option: the whole
		// content is decoded as an image and scaled by getImageContents, and the stream is closed
		// in the finally block after that returns.
		if (GetterUtil.getInteger(parameters.get("height")) > 0 || GetterUtil.getInteger(parameters.get("width")) > 0) {
			final InputStream inputStream = fileVersion.getContentStream(true);
			try {
				final Image image = LiferayAbstractionFactorySupplier.getInstance().getImageTool().getImage(inputStream);
				return getImageContents(image, parameters);
			} finally {
				if (inputStream != null) {
					inputStream.close();
				}
			}
		}

		String fileName = fileVersion.getTitle();

		final String extension = fileVersion.getExtension();

		// A title may lack its extension; e.g. title report with extension pdf becomes report.pdf,
		// while report.pdf stays as is.
		if (Validator.isNotNull(extension) && !fileName.endsWith("." + extension)) {
			fileName += "." + extension;
		}

		String targetExtension = GetterUtil.getString(parameters.get("targetExtension"));

		final int imageThumbnail = GetterUtil.getInteger(parameters.get("imageThumbnail"));
		final int documentThumbnail = GetterUtil.getInteger(parameters.get("documentThumbnail"));
		final int previewFileIndex = GetterUtil.getInteger(parameters.get("previewFileIndex"));
		final boolean imagePreview = GetterUtil.getBoolean(parameters.get("imagePreview"));

		InputStream inputStream = null;
		long contentLength = 0;

		// Thumbnail parameters 1 to 3 map to processor indices 0 to 2; values outside that range
		// are ignored and the next option is tried.
		if ((imageThumbnail > 0) && (imageThumbnail <= 3)) {
			fileName = FileUtil.stripExtension(fileName).concat(".").concat(ImageProcessorUtil.getThumbnailType(fileVersion));

			final int thumbnailIndex = imageThumbnail - 1;

			inputStream = ImageProcessorUtil.getThumbnailAsStream(fileVersion, thumbnailIndex);
			contentLength = ImageProcessorUtil.getThumbnailFileSize(fileVersion, thumbnailIndex);

			converted = true;
		} else if ((documentThumbnail > 0) && (documentThumbnail <= 3)) {
			final String thumbnailExtension = "png";
			fileName = FileUtil.stripExtension(fileName).concat(".").concat(thumbnailExtension);

			final int thumbnailIndex = documentThumbnail - 1;

			inputStream = PDFProcessorUtil.getThumbnailAsStream(fileVersion, thumbnailIndex);
			contentLength = PDFProcessorUtil.getThumbnailFileSize(fileVersion, thumbnailIndex);

			converted = true;
		} else if (previewFileIndex > 0) {
			final String previewExtension = "png";
			fileName = FileUtil.stripExtension(fileName).concat(".").concat(previewExtension);

			inputStream = PDFProcessorUtil.getPreviewAsStream(fileVersion, previewFileIndex);
			contentLength = PDFProcessorUtil.getPreviewFileSize(fileVersion, previewFileIndex);

			converted = true;
		} else if (imagePreview) {
			final String previewExtension = ImageProcessorUtil.getPreviewType(fileVersion);
			fileName = FileUtil.stripExtension(fileName).concat(".").concat(previewExtension);

			inputStream = ImageProcessorUtil.getPreviewAsStream(fileVersion);
			contentLength = ImageProcessorUtil.getPreviewFileSize(fileVersion);

			converted = true;
		} else {

			inputStream = fileVersion.getContentStream(true);
			contentLength = fileVersion.getSize();

			// Conversion is tried only on the raw path; if DocumentConversionUtil returns null,
			// the original stream, size and file name stay and converted remains false.
			if (Validator.isNotNull(targetExtension)) {
				final String tempFileId = DLUtil.getTempFileId(fileEntry.getFileEntryId(), version);
				File convertedFile = DocumentConversionUtil.convert(tempFileId, inputStream, extension, targetExtension);
				if (convertedFile != null) {
					fileName = FileUtil.stripExtension(fileName).concat(".").concat(targetExtension);
					inputStream = new FileInputStream(convertedFile);
					contentLength = convertedFile.length();
					converted = true;
				}
			}
		}

		String contentType = null;

		// Converted outputs take their MIME type from the new file name's extension, since the
		// stored MIME type describes the original file.
		if (converted) {
			contentType = MimeTypesUtil.getContentType(fileName);
		} else {
			contentType = fileVersion.getMimeType();
		}

		return new DocumentLibraryFileContents(fileName, inputStream, contentLength, contentType);
	}

	/**
	 * Chooses the lookup by segment count: one is a file shortcut id resolved to its target entry,
	 * two are group id and uuid, three are group id, folder id and file name, four or more are
	 * group id with the uuid in the fourth segment. Non-numeric ids become 0 through GetterUtil.
	 */
	private FileEntry getFileEntry(final String[] pathArray) throws Exception {
		if (pathArray.length == 1) {
			final long dlFileShortcutId = GetterUtil.getLong(pathArray[0]);
			final FileShortcut dlFileShortcut = DLAppServiceUtil.getFileShortcut(dlFileShortcutId);
			return DLAppServiceUtil.getFileEntry(dlFileShortcut.getToFileEntryId());
		} else if (pathArray.length == 2) {
			final long groupId = GetterUtil.getLong(pathArray[0]);
			return DLAppServiceUtil.getFileEntryByUuidAndGroupId(pathArray[1], groupId);
		} else if (pathArray.length == 3) {
			final long groupId = GetterUtil.getLong(pathArray[0]);
			final long folderId = GetterUtil.getLong(pathArray[1]);
			String fileName = HttpUtil.decodeURL(pathArray[2]);
			// Everything from the first '?' in the decoded name is dropped before the lookup, e.g.
			// report.pdf?v=2 becomes report.pdf.
			if (fileName.contains("?")) {
				fileName = fileName.substring(0, fileName.indexOf("?"));
			}
			return DLAppServiceUtil.getFileEntry(groupId, folderId, fileName);
		} else {
			// uuid in 4th position
			final long groupId = GetterUtil.getLong(pathArray[0]);
			final String uuid = pathArray[3];
			return DLAppServiceUtil.getFileEntryByUuidAndGroupId(uuid, groupId);
		}
	}

	/**
	 * Returns the possibly scaled bytes with no file name; the MIME type comes from a dummy file
	 * name, e.g. type png looks up A.png, while type na leaves it null.
	 */
	private DocumentLibraryFileContents getImageContents(Image image, Map<String, String> parameters) {
		if (image == null) {
			return null;
		}
		String contentType = null;
		final String type = image.getType();
		if (!type.equals("na")) {
			contentType = MimeTypesUtil.getContentType("A." + type);
		}
		try {
			final byte[] bytes = getImageBytes(image, parameters);
			return new DocumentLibraryFileContents(null, new ByteArrayInputStream(bytes), bytes.length, contentType);
		} catch (final Exception e) {
			LOG.warn("Error getting image bytes", e);
			return null;
		}
	}

	/**
	 * Returns the original bytes unless the portal property image.auto.scale is true and a
	 * requested height or width is smaller than the image; scaling errors are logged and also fall
	 * back to the original bytes.
	 */
	private byte[] getImageBytes(Image image, Map<String, String> parameters) {
		try {
			if (!GetterUtil.getBoolean(PropsUtil.get("image.auto.scale"))) {
				return image.getTextObj();
			}

			ImageBag imageBag = null;

			// For an image with id 0 the bytes are decoded here and its height and width set from
			// them, so the comparison below uses the real size; the decoded bag is then reused for
			// scaling.
			if (image.getImageId() == 0) {
				imageBag = ImageToolUtil.read(image.getTextObj());

				final RenderedImage renderedImage = imageBag.getRenderedImage();

				image.setHeight(renderedImage.getHeight());
				image.setWidth(renderedImage.getWidth());
			}

			// A missing parameter defaults to the image's own size. Example: a 600 high, 800 wide
			// image with height=300 gives height 300 and width 800; 300 is below 600, so scale is
			// called with 300 and 800.
			final int height = GetterUtil.getInteger(parameters.get("height"), image.getHeight());
			final int width = GetterUtil.getInteger(parameters.get("width"), image.getWidth());

			if (height >= image.getHeight() && width >= image.getWidth()) {
				return image.getTextObj();
			}

			// Images without an id were read above.
			if (image.getImageId() != 0) {
				imageBag = ImageToolUtil.read(image.getTextObj());
			}

			final RenderedImage renderedImage = ImageToolUtil.scale(imageBag.getRenderedImage(), height, width);

			return ImageToolUtil.getBytes(renderedImage, imageBag.getType());
		} catch (final Exception e) {
			LOG.warn("Error scaling image {}", image.getImageId(), e);
		}

		return image.getTextObj();
	}

	/**
	 * Resolves an image by the id from getImageId, resizing user portraits over the configured
	 * limits, or else by the uuid and groupId parameters as a file entry; when nothing is found
	 * and getDefault is set, a default image is chosen from the first path segment.
	 */
	private Image getImage(boolean getDefault, Map<String, String> parameters, String[] pathArray) throws LiferayException {
		Image image = null;
		final long imageId = getImageId(parameters);

		if (imageId > 0) {
			image = LiferayAbstractionFactorySupplier.getInstance().getImageTool().getImage(imageId);

			// Only paths whose first segment names a user portrait are checked against the size
			// limits.
			if ((pathArray != null) && (pathArray.length > 0)) {
				if ("user_female_portrait".equals(pathArray[0])
						|| "user_male_portrait".equals(pathArray[0])
						|| "user_portrait".equals(pathArray[0])) {

					// Overwrite current image with a resized version if size above a given threshold

					image = getUserPortraitImageResized(image, imageId);
				}
			}
		} else {
			final String uuid = GetterUtil.getString(parameters.get("uuid"));
			final long groupId = GetterUtil.getLong(parameters.get("groupId"));
			final boolean igSmallImage = GetterUtil.getBoolean(parameters.get("igSmallImage"));
			// Both a uuid and a positive groupId are needed; lookup or read failures are swallowed
			// and leave image null, so the default fallback can still apply.
			if (Validator.isNotNull(uuid) && groupId > 0) {
				try {
					final FileEntry fileEntry = DLAppServiceUtil.getFileEntryByUuidAndGroupId(uuid, groupId);
					image = convertFileEntry(igSmallImage, fileEntry);
				} catch (final Exception e) {
					// FileEntry not found or cannot be read
				}
			}
		}

		if (getDefault && image == null) {
			LOG.warn("Get a default image for {}", imageId);
			image = getDefaultImage(pathArray, imageId);
		}

		return image;
	}

	/**
	 * Tries image_id, img_id and i_id in that order and keeps the first positive value, then falls
	 * back to the portrait id of the user found by companyId and screenName; a failed user lookup
	 * is logged and leaves the id non-positive.
	 */
	private long getImageId(Map<String, String> parameters) {
		long imageId = GetterUtil.getLong(parameters.get("image_id"));
		if (imageId <= 0) {
			imageId = GetterUtil.getLong(parameters.get("img_id"));
		}
		if (imageId <= 0) {
			imageId = GetterUtil.getLong(parameters.get("i_id"));
		}
		if (imageId <= 0) {
			// screen name and company?
			final long companyId = GetterUtil.getLong(parameters.get("companyId"));
			final String screenName = GetterUtil.getString(parameters.get("screenName"));
			try {
				if (companyId > 0 && Validator.isNotNull(screenName)) {
					final User user = UserLocalServiceUtil.getUserByScreenName(companyId, screenName);
					imageId = user.getPortraitId();
				}
			} catch (final Exception e) {
				LOG.warn("Error getting user portrait id", e);
			}
		}
		return imageId;
	}

	/**
	 * Limits come from users.image.max.height and users.image.max.width; a limit of 0 or a missing
	 * one disables that dimension's check. If either dimension exceeds its limit, the ImageTool
	 * updates the portrait and its result is returned instead.
	 */
	private Image getUserPortraitImageResized(Image image, final long imageId) throws LiferayException {
		if (image == null) {
			return null;
		}

		final int maxHeight = GetterUtil.getInteger(PropsUtil.get("users.image.max.height"));
		final int maxWidth = GetterUtil.getInteger(PropsUtil.get("users.image.max.width"));

		if (((maxHeight > 0) && (image.getHeight() > maxHeight)) || ((maxWidth > 0) && (image.getWidth() > maxWidth))) {
			image = LiferayAbstractionFactorySupplier.getInstance().getImageTool().updateUserPortrait(image, imageId);
		}

		return image;
	}

	/**
	 * Builds an Image from a file entry: the default-size thumbnail when smallImage is set,
	 * otherwise the full content, typed by the entry's extension. Height and width are not set
	 * here.
	 */
	private Image convertFileEntry(final boolean smallImage, final FileEntry fileEntry) throws Exception {
		final Image image = LiferayAbstractionFactorySupplier.getInstance().getImageTool().newImage();
		image.setModifiedDate(fileEntry.getModifiedDate());
		InputStream is = null;
		if (smallImage) {
			is = ImageProcessorUtil.getThumbnailAsStream(fileEntry.getFileVersion(), DLPreviewableProcessor.THUMBNAIL_INDEX_DEFAULT);
		} else {
			is = fileEntry.getContentStream();
		}
		final byte[] bytes = FileUtil.getBytes(is);
		image.setTextObj(bytes);
		image.setType(fileEntry.getExtension());
		return image;
	}

	/**
	 * Maps the first path segment to a default image: company_logo, layout_set_logo and logo give
	 * the company logo, organization_logo the organization logo, and both user_portrait and
	 * user_male_portrait the male portrait. Any other segment, or no path, returns null; imageId
	 * is not used.
	 */
	private Image getDefaultImage(String[] pathArray, final long imageId) {
		if ((pathArray == null) || (pathArray.length == 0)) {
			return null;
		}

		final String p = pathArray[0];

		if ("company_logo".equals(p) ||
				"layout_set_logo".equals(p) ||
				"logo".equals(p)) {
			return LiferayAbstractionFactorySupplier.getInstance().getImageTool().getDefaultCompanyLogo();
		} else if ("organization_logo".equals(p)) {
			return LiferayAbstractionFactorySupplier.getInstance().getImageTool().getDefaultOrganizationLogo();
		} else if ("user_female_portrait".equals(p)) {
			return LiferayAbstractionFactorySupplier.getInstance().getImageTool().getDefaultUserFemalePortrait();
		} else if ("user_male_portrait".equals(p)) {
			return LiferayAbstractionFactorySupplier.getInstance().getImageTool().getDefaultUserMalePortrait();
		} else if ("user_portrait".equals(p)) {
			return LiferayAbstractionFactorySupplier.getInstance().getImageTool().getDefaultUserMalePortrait();
		}

		return null;
	}

	/**
	 * Expects a wrapper made by wrapLiferayFileVersion; any other FileVersion implementation fails
	 * the cast with a ClassCastException. The id is built from entry id and version, the same way
	 * the conversion path above builds it.
	 */
	@Override
	public String getTempFileId(final de.jallavia.qetcher.liferay.abstraction.FileVersion fileVersion) {
		final FileVersion liferayFileVersion = ((LiferayFileVersionWrapper) fileVersion).unwrap();
		return DLUtil.getTempFileId(liferayFileVersion.getFileEntryId(), liferayFileVersion.getVersion());
	}

	@Override
	public de.jallavia.qetcher.liferay.abstraction.FileVersion wrapLiferayFileVersion(final Object liferayFileVersion) {
		return new LiferayFileVersionWrapper((FileVersion) liferayFileVersion);
	}
}
