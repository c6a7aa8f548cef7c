// Replaces the converters of the Qetcher conversion service, which cannot be had here; the work is
// handed to Apache Tika, Apache PDFBox, LibreOffice and ffmpeg.
package de.jallavia.qetcher.stub.server;

import com.fasterxml.jackson.databind.ObjectMapper;

import de.jallavia.qetcher.client.model.v1.AvailableConversion;
import de.jallavia.qetcher.client.model.v1.Conversion;
import de.jallavia.qetcher.client.model.v1.MediaType;
import de.jallavia.qetcher.client.model.v1.MediaTypes;
import de.jallavia.qetcher.client.model.v1.builder.AvailabilityBuilder;
import de.jallavia.qetcher.client.model.v1.builder.AvailableConversionBuilder;
import de.jallavia.qetcher.client.model.v1.builder.ConversionBuilder;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.TreeMap;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.imageio.ImageIO;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.rendering.ImageType;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.apache.tika.exception.TikaException;
import org.apache.tika.io.TikaInputStream;
import org.apache.tika.metadata.Metadata;
import org.apache.tika.parser.AutoDetectParser;
import org.apache.tika.parser.ParseContext;
import org.apache.tika.sax.BodyContentHandler;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.ContentHandler;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * The conversions the server can do. Tika and PDFBox run in the JVM; LibreOffice (soffice) and
 * ffmpeg/ffprobe are listed only when they are on the PATH.
 */
final class Converters {
	private static final Logger LOG = LoggerFactory.getLogger(Converters.class);

	static final String TIKA_METADATA = "tika-metadata";
	static final String TIKA_TEXT = "tika-text";
	static final String PDFBOX = "pdfbox";
	static final String LIBREOFFICE = "libreoffice";
	static final String FFMPEG = "ffmpeg";

	private static final List<String> OFFICE = Arrays.asList("application/msword",
			"application/vnd.openxmlformats-officedocument.wordprocessingml.document",
			"application/vnd.oasis.opendocument.text", "application/rtf", "text/rtf", "application/vnd.ms-excel",
			"application/vnd.openxmlformats-officedocument.spreadsheetml.sheet",
			"application/vnd.oasis.opendocument.spreadsheet", "application/vnd.ms-powerpoint",
			"application/vnd.openxmlformats-officedocument.presentationml.presentation",
			"application/vnd.oasis.opendocument.presentation", "text/html", "text/plain", "text/csv");
	private static final List<String> AUDIO = Arrays.asList("audio/wav", "audio/x-wav", "audio/vnd.wave", "audio/mpeg",
			"audio/ogg", "audio/vorbis", "audio/flac", "audio/x-flac", "audio/mp4", "audio/x-m4a", "audio/aac",
			"audio/x-aiff", "audio/x-ms-wma", "audio/webm");
	private static final List<String> VIDEO = Arrays.asList("video/mp4", "video/quicktime", "video/x-msvideo",
			"video/avi", "video/webm", "video/ogg", "video/mpeg", "video/x-matroska", "video/x-flv", "video/x-ms-wmv",
			"video/3gpp");
	private static final List<String> AUDIO_TARGETS = Arrays.asList("audio/mpeg", "audio/ogg", "audio/vorbis");
	private static final List<String> VIDEO_TARGETS = Arrays.asList("video/mp4", "video/ogg", "image/jpeg");
	// ffmpeg output options per target; the format is named, so the output file needs no extension
	private static final Map<String, List<String>> FFMPEG_OPTIONS = new HashMap<>();

	static {
		final List<String> vorbis = Arrays.asList("-vn", "-c:a", "libvorbis", "-f", "ogg");
		FFMPEG_OPTIONS.put("audio/mpeg", Arrays.asList("-vn", "-c:a", "libmp3lame", "-f", "mp3"));
		FFMPEG_OPTIONS.put("audio/ogg", vorbis);
		FFMPEG_OPTIONS.put("audio/vorbis", vorbis);
		FFMPEG_OPTIONS.put("video/mp4", Arrays.asList("-c:v", "libx264", "-pix_fmt", "yuv420p", "-c:a", "aac",
				"-movflags", "+faststart", "-f", "mp4"));
		FFMPEG_OPTIONS.put("video/ogg", Arrays.asList("-c:v", "libtheora", "-q:v", "7", "-pix_fmt", "yuv420p",
				"-c:a", "libvorbis", "-f", "ogg"));
		FFMPEG_OPTIONS.put("image/jpeg", Arrays.asList("-frames:v", "1", "-c:v", "mjpeg", "-f", "image2"));
	}

	private final TikaMediaTypes mediaTypes;
	private final Path workDir;
	private final AutoDetectParser parser = new AutoDetectParser();
	private final ObjectMapper objectMapper = new ObjectMapper();
	private final List<Converter> converters = new ArrayList<>();

	Converters(final TikaMediaTypes mediaTypes, final Path workDir) {
		this.mediaTypes = mediaTypes;
		this.workDir = workDir;
		add(TIKA_METADATA, "*/*", "application/json", 1, "extractMetadata");
		add(TIKA_TEXT, "*/*", "text/plain", 1);
		add(TIKA_TEXT, "application/pdf", "text/plain", 2);
		OFFICE.forEach(from -> add(TIKA_TEXT, from, "text/plain", 2));
		add(PDFBOX, "application/pdf", "image/png", 2, "resolution", "pages");
		if (isOnPath("soffice")) {
			OFFICE.forEach(from -> add(LIBREOFFICE, from, "application/pdf", 2));
		}
		if (isOnPath("ffmpeg") && isOnPath("ffprobe")) {
			AUDIO.forEach(from -> AUDIO_TARGETS.forEach(to -> add(FFMPEG, from, to, 2)));
			VIDEO.forEach(from -> VIDEO_TARGETS.forEach(to -> add(FFMPEG, from, to, 2, "offset")));
		}
	}

	private void add(final String converterId, final String from, final String to, final int priority, final String... parameters) {
		final Conversion conversion = new ConversionBuilder()
				.from(MediaType.valueOf(from))
				.to(MediaType.valueOf(to))
				.priority(priority)
				.supportedParameters(new HashSet<>(Arrays.asList(parameters)))
				.build();
		converters.add(new Converter(converterId, conversion,
				mediaTypes.normalize(conversion.getFrom()), mediaTypes.normalize(conversion.getTo())));
	}

	private static boolean isOnPath(final String command) {
		return Stream.of(System.getenv().getOrDefault("PATH", "").split(File.pathSeparator))
				.anyMatch(dir -> Files.isExecutable(Paths.get(dir, command)));
	}

	List<AvailableConversion> getAvailableConversions(final String nodeId) {
		return converters.stream()
				.map(converter -> new AvailableConversionBuilder()
						.conversion(converter.conversion)
						.availabilities(Collections.singletonList(new AvailabilityBuilder()
								.nodeId(nodeId)
								.converterId(converter.converterId)
								.build()))
						.build())
				.collect(Collectors.toList());
	}

	/**
	 * The converter with the highest priority whose from and to are compatible with the given
	 * types, both taken under Tika's names, so that aliases match.
	 */
	Optional<Converter> find(final MediaType from, final MediaType to) {
		final MediaType normalizedFrom = mediaTypes.normalize(from);
		final MediaType normalizedTo = mediaTypes.normalize(to);
		return converters.stream()
				.filter(converter -> converter.from.isCompatible(normalizedFrom) && converter.to.isCompatible(normalizedTo))
				.max(Comparator.comparingInt(converter -> converter.conversion.getPriority()));
	}

	/**
	 * Converts the input; one result per output file (one per page for PNG). Target parameters are
	 * read from to.
	 */
	List<byte[]> convert(final Converter converter, final byte[] input, final MediaType from, final MediaType to)
			throws IOException, ServerException, InterruptedException {
		final Path dir = Files.createTempDirectory(workDir, "job");
		try {
			final Path in = dir.resolve("input" + mediaTypes.getExtension(from));
			Files.write(in, input);
			switch (converter.converterId) {
			case TIKA_METADATA:
				return Collections.singletonList(extractMetadata(in, to));
			case TIKA_TEXT:
				final BodyContentHandler text = new BodyContentHandler(-1);
				parse(in, text);
				return Collections.singletonList(text.toString().getBytes(StandardCharsets.UTF_8));
			case PDFBOX:
				return renderPages(in, to);
			case LIBREOFFICE:
				final List<String> command = new ArrayList<>(Arrays.asList("soffice",
						"-env:UserInstallation=" + workDir.resolve("libreoffice-profile").toUri(), "--headless"));
				if (mediaTypes.normalize(from).equals(MediaTypes.HTML)) {
					// Writer/Web, LibreOffice's default for HTML, drops the text beside inline images
					command.add("--infilter=HTML (StarWriter)");
				}
				command.addAll(Arrays.asList("--convert-to", "pdf", "--outdir", dir.resolve("out").toString(), in.toString()));
				run(dir, command.toArray(new String[0]));
				return Collections.singletonList(readResult(dir.resolve("out").resolve("input.pdf")));
			default:
				return Collections.singletonList(runFfmpeg(dir, in, to, FFMPEG_OPTIONS.get(converter.to.getFullType())));
			}
		} finally {
			delete(dir);
		}
	}

	static void delete(final Path dir) throws IOException {
		try (Stream<Path> paths = Files.walk(dir)) {
			paths.sorted(Comparator.reverseOrder()).forEach(path -> path.toFile().delete());
		}
	}

	/**
	 * The document's metadata as one flat JSON object; a name with several values gets them joined
	 * with ", ".
	 */
	private byte[] extractMetadata(final Path in, final MediaType to) throws IOException, ServerException {
		if (!"true".equals(to.getParameters().get("extractMetadata"))) {
			throw new ServerException(422, "Only " + to.getFullType() + "; extractMetadata=true is supported");
		}
		final Metadata metadata = parse(in, new DefaultHandler());
		final Map<String, String> result = new TreeMap<>();
		for (final String name : metadata.names()) {
			result.put(name, String.join(", ", metadata.getValues(name)));
		}
		return objectMapper.writeValueAsBytes(result);
	}

	private Metadata parse(final Path in, final ContentHandler handler) throws IOException, ServerException {
		final Metadata metadata = new Metadata();
		try (InputStream stream = TikaInputStream.get(in, metadata)) {
			parser.parse(stream, handler, metadata, new ParseContext());
		} catch (final SAXException | TikaException e) {
			throw new ServerException(422, "Cannot read the document: " + e.getMessage());
		}
		return metadata;
	}

	/**
	 * One PNG per page at the resolution parameter (dpi, default 72), for the first pages parameter
	 * pages (default all).
	 */
	private List<byte[]> renderPages(final Path in, final MediaType to) throws IOException, ServerException {
		final int resolution = getIntParameter(to, "resolution", 72);
		try (PDDocument document = PDDocument.load(in.toFile())) {
			final int pages = Math.min(document.getNumberOfPages(), getIntParameter(to, "pages", Integer.MAX_VALUE));
			final PDFRenderer renderer = new PDFRenderer(document);
			final List<byte[]> results = new ArrayList<>();
			for (int page = 0; page < pages; page++) {
				final ByteArrayOutputStream out = new ByteArrayOutputStream();
				ImageIO.write(renderer.renderImageWithDPI(page, resolution, ImageType.RGB), "png", out);
				results.add(out.toByteArray());
			}
			return results;
		}
	}

	private byte[] runFfmpeg(final Path dir, final Path in, final MediaType to, final List<String> options) throws IOException, ServerException, InterruptedException {
		final List<String> command = new ArrayList<>(Arrays.asList("ffmpeg", "-nostdin", "-y", "-v", "error"));
		final String offset = to.getParameters().get("offset");
		if (offset != null) {
			command.add("-ss");
			command.add(String.valueOf(getOffsetSeconds(dir, in, offset.trim())));
		}
		command.add("-i");
		command.add(in.toString());
		command.addAll(options);
		final Path out = dir.resolve("output");
		command.add(out.toString());
		run(dir, command.toArray(new String[0]));
		return readResult(out);
	}

	/**
	 * Plain seconds, or a percentage of the duration (e.g. "25%") that ffprobe reports.
	 */
	private double getOffsetSeconds(final Path dir, final Path in, final String offset) throws IOException, ServerException, InterruptedException {
		try {
			if (!offset.endsWith("%")) {
				return Double.parseDouble(offset);
			}
			final double percent = Double.parseDouble(offset.substring(0, offset.length() - 1));
			final String duration = run(dir, "ffprobe", "-v", "error", "-show_entries", "format=duration", "-of",
					"default=noprint_wrappers=1:nokey=1", in.toString());
			return Double.parseDouble(duration.trim()) * percent / 100;
		} catch (final NumberFormatException e) {
			throw new ServerException(422, "Illegal offset: " + offset);
		}
	}

	private static int getIntParameter(final MediaType to, final String name, final int defaultValue) throws ServerException {
		final String value = to.getParameters().get(name);
		try {
			return value == null ? defaultValue : Integer.parseInt(value.trim());
		} catch (final NumberFormatException e) {
			throw new ServerException(422, "Illegal " + name + ": " + value);
		}
	}

	private static byte[] readResult(final Path result) throws IOException, ServerException {
		if (!Files.isRegularFile(result) || Files.size(result) == 0) {
			throw new ServerException(500, "The converter wrote no result");
		}
		return Files.readAllBytes(result);
	}

	/**
	 * Runs the command in dir and returns what it printed; a failure or a run longer than ten
	 * minutes is a ServerException with its output.
	 */
	private static String run(final Path dir, final String... command) throws IOException, ServerException, InterruptedException {
		LOG.debug("Running {}", Arrays.asList(command));
		final Path log = Files.createTempFile(dir, "process", ".log");
		final Process process = new ProcessBuilder(command)
				.directory(dir.toFile())
				.redirectErrorStream(true)
				.redirectOutput(log.toFile())
				.start();
		final boolean finished = process.waitFor(10, TimeUnit.MINUTES);
		if (!finished) {
			process.destroyForcibly();
		}
		final String output = new String(Files.readAllBytes(log), StandardCharsets.UTF_8);
		if (!finished || process.exitValue() != 0) {
			throw new ServerException(500, command[0] + " failed: " + output);
		}
		return output;
	}

	/**
	 * One listed conversion and the converter doing it; from and to also under Tika's names.
	 */
	static final class Converter {
		final String converterId;
		final Conversion conversion;
		final MediaType from;
		final MediaType to;

		Converter(final String converterId, final Conversion conversion, final MediaType from, final MediaType to) {
			this.converterId = converterId;
			this.conversion = conversion;
			this.from = from;
			this.to = to;
		}
	}
}
