package de.jallavia.qetcher.stub.liferay;

import com.liferay.document.library.kernel.document.conversion.DocumentConversionUtil;
import com.liferay.document.library.kernel.util.DLProcessor;
import com.liferay.dynamic.data.mapping.kernel.DDMFormFieldValue;
import com.liferay.dynamic.data.mapping.kernel.DDMFormValues;
import com.liferay.portal.kernel.repository.model.FileEntry;
import com.liferay.portal.kernel.repository.model.FileVersion;
import com.liferay.portal.kernel.util.MimeTypesUtil;

import de.jallavia.qetcher.client.model.v1.AvailableConversion;
import de.jallavia.qetcher.client.model.v1.MediaType;

import java.io.File;
import java.io.InputStream;
import java.io.Reader;
import java.lang.reflect.UndeclaredThrowableException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeSet;
import java.util.concurrent.CompletionException;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.io.FilenameUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Plays the Liferay 7.1 host's part for the bundle, and no more: starts the stand-in host and the
 * bundle's components as SCR would, with the configuration from a properties file, then runs one
 * job per command and prints the result.
 *
 * Arguments: the properties file, then any "key=value" that overrides one of its properties ("key="
 * removes the key and every "key.*", e.g. "QetcherConfiguration=" starts without the Qetcher
 * configuration), then the command and its arguments. Commands with a file start the portal's web
 * server for the file's folder and make the current thread handle a request to it; for an HTML
 * file the other files of its folder are added to the document library (/documents/20/0/name), the
 * images also to the portal images (/image/name?img_id=n, n from 1 in name order) and the others
 * handed to the PDF processor, so the page can point at their thumbnails and page previews.
 */
public final class LiferayHostExample implements AutoCloseable {
	private static final Logger LOG = LoggerFactory.getLogger(LiferayHostExample.class);

	/**
	 * One job of the example.
	 */
	interface Command {
		void run(LiferayHostExample example, List<String> args) throws Exception;
	}

	private static final Map<String, Command> COMMANDS = new LinkedHashMap<>();

	static {
		COMMANDS.put("conversions", LiferayHostExample::conversions);
		COMMANDS.put("targets", LiferayHostExample::targets);
		COMMANDS.put("compare", LiferayHostExample::compare);
		COMMANDS.put("source-types", LiferayHostExample::sourceTypes);
		COMMANDS.put("convert", LiferayHostExample::convert);
		COMMANDS.put("to-temp-file", LiferayHostExample::toTempFile);
		COMMANDS.put("to-bytes", LiferayHostExample::toBytes);
		COMMANDS.put("metadata", LiferayHostExample::metadata);
		COMMANDS.put("mime-file", (example, args) -> System.out.println(example.components().mimeTypes.getContentType(file(args, 0).toFile())));
		COMMANDS.put("mime-name", (example, args) -> System.out.println(example.components().mimeTypes.getContentType(args.get(0))));
		COMMANDS.put("mime-extension", (example, args) -> System.out.println(example.components().mimeTypes.getExtensionContentType(args.get(0))));
		COMMANDS.put("mime-extensions", (example, args) -> System.out.println(example.components().mimeTypes.getExtensions(args.get(0))));
		COMMANDS.put("preview-types", LiferayHostExample::previewTypes);
		COMMANDS.put("pdf-previews", (example, args) -> example.previews(file(args, 0), example.components().pdfProcessor));
		COMMANDS.put("audio-previews", (example, args) -> example.previews(file(args, 0), example.components().audioProcessor));
		COMMANDS.put("video-previews", (example, args) -> example.previews(file(args, 0), example.components().videoProcessor));
		COMMANDS.put("override", OsgiFramework::override);
	}

	private final Properties properties;
	private LiferayHost host;
	private QetcherComponents components;

	public LiferayHostExample(final Properties properties) {
		this.properties = properties;
	}

	public static void main(final String[] args) throws Exception {
		if (args.length < 2) {
			System.out.println("Arguments: <properties file> [key=value ...] <command> [arguments], commands: " + COMMANDS.keySet());
			return;
		}
		final Properties properties = new Properties();
		try (Reader in = Files.newBufferedReader(Paths.get(args[0]), StandardCharsets.UTF_8)) {
			properties.load(in);
		}
		int index = 1;
		for (; index < args.length && args[index].contains("="); index++) {
			final String key = args[index].substring(0, args[index].indexOf('='));
			final String value = args[index].substring(key.length() + 1);
			if (value.isEmpty()) {
				properties.stringPropertyNames().stream()
						.filter(name -> name.equals(key) || name.startsWith(key + "."))
						.forEach(properties::remove);
			} else {
				properties.setProperty(key, value);
			}
		}
		final Command command = index < args.length ? COMMANDS.get(args[index]) : null;
		if (command == null) {
			System.out.println("Unknown command, commands: " + COMMANDS.keySet());
			return;
		}
		try (LiferayHostExample example = new LiferayHostExample(properties)) {
			command.run(example, Arrays.asList(args).subList(index + 1, args.length));
		} catch (final Exception e) {
			LOG.debug("Command failed", e);
			System.out.println("Error: " + message(e));
		}
	}

	/**
	 * The stand-in host, started on first use.
	 */
	public LiferayHost host() {
		if (host == null) {
			host = LiferayHost.start(properties);
		}
		return host;
	}

	/**
	 * The bundle's components, created and activated on first use.
	 */
	public QetcherComponents components() throws Exception {
		if (components == null) {
			components = new QetcherComponents(QetcherComponents.configuration(properties, QetcherComponents.CONFIGURATION),
					QetcherComponents.configuration(properties, QetcherComponents.TRUST_STORE_CONFIGURATION), host().getMimeTypes());
		}
		return components;
	}

	private static void conversions(final LiferayHostExample example, final List<String> args) throws Exception {
		for (final AvailableConversion conversion : example.components().service.getAvailableConversions()) {
			System.out.println(conversion.getConversion().getFrom() + " -> " + conversion.getConversion().getTo());
		}
	}

	private static void targets(final LiferayHostExample example, final List<String> args) throws Exception {
		System.out.println(Arrays.toString(example.components().documentConversion.getConversions(args.get(0))));
	}

	private static void compare(final LiferayHostExample example, final List<String> args) throws Exception {
		final String extension = args.get(0);
		System.out.println("comparable: " + example.components().documentConversion.isComparableVersion(extension));
		System.out.println("convert before compare: " + example.components().documentConversion.isConvertBeforeCompare(extension));
	}

	private static void sourceTypes(final LiferayHostExample example, final List<String> args) throws Exception {
		System.out.println(new TreeSet<>(example.components().conversionsService.getSourceMediaTypesForRegistry(args.get(0))));
	}

	/**
	 * convert <file> <target extension> [id]: through DocumentConversionUtil, as Liferay converts a
	 * document; the id defaults to the file's name. A converted file is kept under the id and
	 * served from there next time.
	 */
	private static void convert(final LiferayHostExample example, final List<String> args) throws Exception {
		// registers the document conversion that DocumentConversionUtil hands out
		example.components();
		final Path file = example.startRequest(file(args, 0));
		final String targetExtension = args.get(1);
		final String id = args.size() > 2 ? args.get(2) : file.getFileName().toString();
		final File cached = new File(DocumentConversionUtil.getFilePath(id, targetExtension));
		final long cachedModified = cached.lastModified();
		final File result;
		try (InputStream in = Files.newInputStream(file)) {
			result = DocumentConversionUtil.convert(id, in, FilenameUtils.getExtension(file.toString()), targetExtension);
		}
		final boolean fromCache = cachedModified != 0 && cachedModified == result.lastModified();
		System.out.println((fromCache ? "From the cache: " : "Converted: ") + result + " (" + result.length() + " bytes)");
	}

	private static void toTempFile(final LiferayHostExample example, final List<String> args) throws Exception {
		final Path file = example.startRequest(file(args, 0));
		final Path result;
		try (InputStream in = Files.newInputStream(file)) {
			result = example.components().service.convertToTempFile(in, example.mediaType(file), example.targetMediaType(args.get(1)),
					file.getFileName().toString());
		}
		System.out.println("Converted: " + result + " (" + Files.size(result) + " bytes)");
	}

	/**
	 * to-bytes <file> <target>: prints the number of bytes, and text results as text.
	 */
	private static void toBytes(final LiferayHostExample example, final List<String> args) throws Exception {
		final Path file = example.startRequest(file(args, 0));
		final MediaType targetMediaType = example.targetMediaType(args.get(1));
		final byte[] result;
		try (InputStream in = Files.newInputStream(file)) {
			result = example.components().service.convertToByteArray(in, example.mediaType(file), targetMediaType,
					file.getFileName().toString());
		}
		System.out.println("Converted: " + result.length + " bytes");
		if ("text".equals(targetMediaType.getType()) || targetMediaType.getSubtype().endsWith("json")) {
			System.out.println(new String(result, StandardCharsets.UTF_8));
		}
	}

	private static void metadata(final LiferayHostExample example, final List<String> args) throws Exception {
		final Path file = file(args, 0);
		final Map<String, DDMFormValues> metadata = example.components().rawMetadataProcessor.getRawMetadataMap(
				FilenameUtils.getExtension(file.toString()), example.mediaType(file).getFullType(), file.toFile());
		for (final Map.Entry<String, DDMFormValues> entry : metadata.entrySet()) {
			System.out.println(entry.getKey() + ":");
			for (final DDMFormFieldValue value : entry.getValue().getDDMFormFieldValues()) {
				System.out.println("  " + value.getName() + " = " + value.getValue().getString(value.getValue().getDefaultLocale()));
			}
		}
	}

	private static void previewTypes(final LiferayHostExample example, final List<String> args) throws Exception {
		System.out.println("audio: " + new TreeSet<>(example.components().audioProcessor.getAudioMimeTypes()));
		System.out.println("video: " + new TreeSet<>(example.components().videoProcessor.getVideoMimeTypes()));
	}

	/**
	 * Adds the file to the document library and hands its file version to the processor, as
	 * Liferay does when a document is added, then lists what the document store holds of it; "new"
	 * marks what this run stored.
	 */
	private void previews(final Path file, final DLProcessor processor) throws Exception {
		components();
		startRequest(file);
		final FileEntry fileEntry = host().addDocument(file.toFile());
		final FileVersion fileVersion = fileEntry.getFileVersion();
		final String part = "/" + fileEntry.getFileEntryId() + "/";
		final List<String> before = host().listStoredFiles(part);
		System.out.println(fileVersion.getTitle() + " (" + fileVersion.getMimeType() + ", file entry " + fileEntry.getFileEntryId()
				+ ") supported: " + processor.isSupported(fileVersion));
		processor.trigger(null, fileVersion);
		for (final String stored : host().listStoredFiles(part)) {
			System.out.println((before.contains(stored) ? "      " : "new   ") + stored);
		}
	}

	/**
	 * Starts the request to the portal's web server for the file's folder; for an HTML file adds
	 * the other files of the folder to the document library, the images also to the portal images,
	 * and hands the others to the PDF processor as Liferay does on upload.
	 */
	private Path startRequest(final Path file) throws Exception {
		final Path folder = file.getParent();
		System.out.println("Portal URL: " + host().startRequest(folder));
		if (MimeTypesUtil.getContentType(file.toString()).equals("text/html")) {
			final List<Path> others;
			try (Stream<Path> files = Files.list(folder)) {
				others = files.filter(path -> !path.equals(file) && Files.isRegularFile(path)).sorted().collect(Collectors.toList());
			}
			long imageId = 1;
			for (final Path other : others) {
				final FileVersion fileVersion = host().addDocument(other.toFile()).getFileVersion();
				final String added = "Added " + other.getFileName() + ": /documents/" + LiferayHost.GROUP_ID + "/" + LiferayHost.FOLDER_ID + "/"
						+ other.getFileName();
				if (MimeTypesUtil.getContentType(other.toString()).startsWith("image/")) {
					host().addImage(imageId, other.toFile());
					System.out.println(added + ", /image/" + other.getFileName() + "?img_id=" + imageId);
					imageId++;
				} else {
					components().pdfProcessor.trigger(null, fileVersion);
					System.out.println(added + ", page previews: " + components().pdfProcessor.getPreviewFileCount(fileVersion));
				}
			}
		}
		return file;
	}

	private MediaType mediaType(final Path file) throws Exception {
		return MediaType.valueOf(components().mimeTypes.getContentType(file.toFile()));
	}

	/**
	 * A media type such as "image/png; resolution=100", or an extension.
	 */
	private MediaType targetMediaType(final String target) throws Exception {
		return MediaType.valueOf(target.contains("/") ? target : components().mimeTypes.getExtensionContentType(target));
	}

	private static Path file(final List<String> args, final int index) {
		return Paths.get(args.get(index)).toAbsolutePath().normalize();
	}

	/**
	 * The message of the exception, or of its cause where it only wraps one, as CompletionException
	 * does.
	 */
	private static String message(final Throwable e) {
		Throwable cause = e;
		while ((cause instanceof CompletionException || cause instanceof UndeclaredThrowableException) && cause.getCause() != null) {
			cause = cause.getCause();
		}
		return cause.getMessage() != null ? cause.getMessage() : cause.toString();
	}

	@Override
	public void close() {
		if (components != null) {
			components.close();
		}
		if (host != null) {
			host.close();
		}
	}
}
