package de.jallavia.qetcher.stub.liferay;

import static java.nio.charset.StandardCharsets.US_ASCII;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.hamcrest.MatcherAssert.assertThat;
import static org.hamcrest.Matchers.arrayContaining;
import static org.hamcrest.Matchers.containsString;
import static org.hamcrest.Matchers.empty;
import static org.hamcrest.Matchers.equalTo;
import static org.hamcrest.Matchers.hasItem;
import static org.hamcrest.Matchers.hasItems;
import static org.hamcrest.Matchers.is;
import static org.hamcrest.Matchers.not;
import static org.junit.Assert.assertThrows;

import com.liferay.document.library.kernel.document.conversion.DocumentConversionUtil;
import com.liferay.document.library.kernel.util.DLProcessor;
import com.liferay.dynamic.data.mapping.kernel.DDMFormFieldValue;
import com.liferay.portal.kernel.repository.model.FileEntry;

import de.jallavia.qetcher.client.model.v1.MediaTypes;
import de.jallavia.qetcher.stub.server.ConversionServer;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.stream.Collectors;

import javax.imageio.ImageIO;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The jobs through the bundle's components as the example wires them, on the stand-in host, against
 * the conversion server replacement.
 */
public class LiferayHostTest {
	private static final byte[] PDF = ("%PDF-1.4\n1 0 obj<</Type/Catalog/Pages 2 0 R>>endobj\n"
			+ "2 0 obj<</Type/Pages/Kids[3 0 R]/Count 1>>endobj\n"
			+ "3 0 obj<</Type/Page/Parent 2 0 R/MediaBox[0 0 300 100]/Contents 4 0 R/Resources<</Font<</F1 5 0 R>>>>>>endobj\n"
			+ "4 0 obj<</Length 43>>stream\nBT /F1 18 Tf 20 40 Td (Hello Qetcher) Tj ET\nendstream endobj\n"
			+ "5 0 obj<</Type/Font/Subtype/Type1/BaseFont/Helvetica>>endobj\ntrailer<</Root 1 0 R>>\n%%EOF\n").getBytes(US_ASCII);

	@ClassRule
	public static final TemporaryFolder TMP = new TemporaryFolder();

	private static ConversionServer server;
	private static Properties properties;
	private static LiferayHost host;
	private static QetcherComponents components;

	@BeforeClass
	public static void start() throws Exception {
		server = ConversionServer.start(0, Paths.get("target/certs"));
		properties = new Properties();
		try (Reader in = Files.newBufferedReader(Paths.get("host.properties"), UTF_8)) {
			properties.load(in);
		}
		properties.setProperty("QetcherConfiguration.serviceAddresses", "localhost:" + server.getPort());
		properties.setProperty("dl.store.file.system.root.dir", TMP.newFolder("store").toString());
		host = LiferayHost.start(properties);
		components = newComponents(properties);
	}

	@AfterClass
	public static void stop() {
		components.close();
		host.close();
		server.close();
	}

	private static QetcherComponents newComponents(final Properties properties) throws Exception {
		return new QetcherComponents(QetcherComponents.configuration(properties, QetcherComponents.CONFIGURATION),
				QetcherComponents.configuration(properties, QetcherComponents.TRUST_STORE_CONFIGURATION), host.getMimeTypes());
	}

	/**
	 * Without configuration or with a wrong key store the client is defunct and says why; the trust
	 * store loads from PEM (host.properties) and from PKCS12, and a replaced supplier keeps the
	 * client working.
	 */
	@Test
	public void clientFromConfiguration() throws Exception {
		assertThat(defunctMessage(QetcherComponents.CONFIGURATION), containsString("No configuration available"));
		assertThat(defunctMessage(QetcherComponents.CONFIGURATION + ".keyStorePassword", "wrong"), containsString("Unable to load key store"));

		final Properties pkcs12 = (Properties) properties.clone();
		pkcs12.setProperty("QetcherTrustStoreConfiguration.trustStoreLocation", "target/certs/truststore.p12");
		pkcs12.setProperty("QetcherTrustStoreConfiguration.trustStorePassword", "changeit");
		pkcs12.setProperty("QetcherTrustStoreConfiguration.trustStoreType", "PKCS12");
		try (QetcherComponents pkcs12Components = newComponents(pkcs12)) {
			assertThat(pkcs12Components.service.getAvailableConversions(), not(empty()));

			// A replacing supplier is bound before the old one is unbound.
			pkcs12Components.clientService.setTrustStoreSupplier(components.trustStoreSupplier);
			pkcs12Components.clientService.unsetTrustStoreSupplier(pkcs12Components.trustStoreSupplier);
			assertThat(pkcs12Components.service.getAvailableConversions(), not(empty()));
		}
	}

	private static String defunctMessage(final String... keyAndValue) throws Exception {
		final Properties changed = (Properties) properties.clone();
		changed.stringPropertyNames().stream().filter(key -> key.startsWith(keyAndValue[0])).forEach(changed::remove);
		if (keyAndValue.length > 1) {
			changed.setProperty(keyAndValue[0], keyAndValue[1]);
		}
		try (QetcherComponents defunct = newComponents(changed)) {
			return assertThrows(RuntimeException.class, defunct.service::getAvailableConversions).getMessage();
		}
	}

	/**
	 * Through DocumentConversionUtil; the second run with the same id is served from the cache and
	 * leaves its input unread.
	 */
	@Test
	public void documentConversionConvertsOnceForAnId() throws Exception {
		final String id = UUID.randomUUID().toString();
		final File converted = DocumentConversionUtil.convert(id, new ByteArrayInputStream(PDF), "pdf", "txt");
		assertThat(new String(Files.readAllBytes(converted.toPath()), UTF_8), containsString("Hello Qetcher"));
		assertThat(converted.getPath(), equalTo(DocumentConversionUtil.getFilePath(id, "txt")));

		final InputStream unreadable = new InputStream() {
			@Override
			public int read() {
				throw new AssertionError("read");
			}
		};
		assertThat(DocumentConversionUtil.convert(id, unreadable, "pdf", "txt"), equalTo(converted));
	}

	/**
	 * Target extensions (host.properties' whitelist), comparing, source types per registry and the
	 * available conversions.
	 */
	@Test
	public void conversionLookups() {
		assertThat(components.documentConversion.getConversions("pdf"), arrayContaining("png", "txt"));
		assertThat(components.documentConversion.isComparableVersion("pdf"), is(true));
		assertThat(components.documentConversion.isConvertBeforeCompare("pdf"), is(true));
		assertThat(components.documentConversion.isConvertBeforeCompare("txt"), is(false));
		assertThat(components.documentConversion.isComparableVersion("mp4"), is(false));
		assertThat(components.conversionsService.getSourceMediaTypesForRegistry("audio"), hasItems("audio/vnd.wave", "audio/mpeg"));
		assertThat(components.conversionsService.getSourceMediaTypesForRegistry("audio"), not(hasItem("video/mp4")));
		assertThat(components.service.getAvailableConversions().stream().map(c -> c.getConversion().getFrom() + ">" + c.getConversion().getTo())
				.collect(Collectors.toList()), hasItem("application/pdf>image/png"));
	}

	@Test
	public void rawMetadataBecomesDdmFields() throws Exception {
		final Path pdf = Files.write(TMP.newFile("metadata.pdf").toPath(), PDF);
		final Map<String, String> fields = new HashMap<>();
		for (final DDMFormFieldValue value : components.rawMetadataProcessor.getRawMetadataMap("pdf", "application/pdf", pdf.toFile())
				.get("TIKARAWMETADATA").getDDMFormFieldValues()) {
			fields.put(value.getName(), value.getValue().getString(value.getValue().getDefaultLocale()));
		}
		assertThat(fields.get("HttpHeaders_CONTENT_TYPE"), equalTo("application/pdf"));
	}

	@Test
	public void mimeTypes() throws Exception {
		final Path pdf = Files.write(TMP.newFile("mime").toPath(), PDF);
		assertThat(components.mimeTypes.getContentType(pdf.toFile()), equalTo("application/pdf"));
		assertThat(components.mimeTypes.getContentType("a/report.docx"),
				equalTo("application/vnd.openxmlformats-officedocument.wordprocessingml.document"));
		assertThat(components.mimeTypes.getExtensionContentType("mp4"), equalTo("video/mp4"));
		assertThat(components.mimeTypes.getExtensions("application/pdf"), hasItem(".pdf"));
	}

	@Test
	public void convertsToTempFileAndByteArray() throws Exception {
		final Path png = components.service.convertToTempFile(new ByteArrayInputStream(PDF), MediaTypes.PDF, MediaTypes.PNG, "a.pdf");
		assertThat(new String(Files.readAllBytes(png), 1, 3, US_ASCII), equalTo("PNG"));
		final byte[] text = components.service.convertToByteArray(new ByteArrayInputStream(PDF), MediaTypes.PDF, MediaTypes.TXT, "a.pdf");
		assertThat(new String(text, UTF_8), containsString("Hello Qetcher"));
	}

	/**
	 * The img, stylesheet and script of an external server and the img of /documents/ and /image/
	 * URIs, the same document image at a smaller width, and the thumbnail that the registered PDF
	 * processor made of a document, all end up in the PDF.
	 */
	@Test
	public void htmlIsInlinedBeforeConversion() throws Exception {
		final Path folder = TMP.newFolder("html").toPath();
		final Path external = png(folder.resolve("ext.png"), Color.RED);
		final Path photo = png(folder.resolve("photo.png"), Color.GREEN);
		final Path logo = png(folder.resolve("logo.png"), Color.BLUE);
		final List<String> requests = new ArrayList<>();
		final HttpServer site = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		site.createContext("/", exchange -> {
			final String path = exchange.getRequestURI().getPath();
			requests.add(path);
			final byte[] body = path.endsWith(".png") ? Files.readAllBytes(external) : "p { color: red; }".getBytes(UTF_8);
			exchange.getResponseHeaders().add("Content-Type", path.endsWith(".png") ? "image/png" : "text/css");
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		site.start();
		properties.setProperty("image.auto.scale", "true");
		try {
			host.startRequest(folder);
			host.addDocument(photo.toFile());
			host.addImage(7, logo.toFile());
			components.pdfProcessor.trigger(null, host.addDocument(Files.write(folder.resolve("report.pdf"), PDF).toFile()).getFileVersion());
			final String url = "http://localhost:" + site.getAddress().getPort();
			final String html = "<html><head><link rel=\"stylesheet\" href=\"" + url + "/style.css\"><script src=\"" + url + "/script.js\"></script></head>"
					+ "<body><p>Inlined</p><img src=\"" + url + "/ext.png\"><img src=\"/documents/20/0/photo.png\"><img src=\"/documents/20/0/photo.png?width=20\">"
					+ "<img src=\"/image/company_logo?img_id=7\"><img src=\"/documents/20/0/report.pdf?documentThumbnail=1\"></body></html>";
			final byte[] pdf = components.service.convertToByteArray(new ByteArrayInputStream(html.getBytes(UTF_8)), MediaTypes.HTML, MediaTypes.PDF, "p.html");

			assertThat(requests, equalTo(java.util.Arrays.asList("/ext.png", "/style.css", "/script.js")));
			try (PDDocument document = PDDocument.load(pdf)) {
				final List<Integer> widths = new ArrayList<>();
				for (final PDPage page : document.getPages()) {
					for (final org.apache.pdfbox.cos.COSName name : page.getResources().getXObjectNames()) {
						if (page.getResources().getXObject(name) instanceof PDImageXObject) {
							widths.add(((PDImageXObject) page.getResources().getXObject(name)).getWidth());
						}
					}
				}
				assertThat(widths.size(), equalTo(5));
				assertThat(widths, hasItem(20));
			}
		} finally {
			properties.remove("image.auto.scale");
			host.close();
			site.stop(0);
		}
	}

	/**
	 * A document other than a PDF goes through DocumentConversion to PDF; the second run finds the
	 * previews and stores nothing.
	 */
	@Test
	public void pdfProcessorStoresPagePreviewsAndThumbnail() throws Exception {
		final Path rtf = Files.write(TMP.newFile("letter.rtf").toPath(), "{\\rtf1\\ansi Dear reader}".getBytes(US_ASCII));
		assertThat(trigger(components.pdfProcessor, rtf), hasItems(containsString("/0.png"), containsString("document_thumbnail/")));
	}

	/**
	 * One preview per container; a container the service can't convert to is logged and the others
	 * are still made. The supported types follow the use-all-supported switch.
	 */
	@Test
	public void audioProcessorStoresPreviewPerContainer() throws Exception {
		final Path wav = ffmpeg("tone.wav", "-f", "lavfi", "-i", "sine=duration=1");
		final Map<String, Object> configuration = QetcherComponents.configuration(properties, QetcherComponents.CONFIGURATION);
		final Object containers = properties.setProperty("dl.file.entry.preview.audio.containers", "mp3,flac,ogg");
		try {
			components.audioProcessor.activate(configuration);
			assertThat(trigger(components.audioProcessor, wav), hasItems(containsString(".mp3"), containsString(".ogg")));
		} finally {
			properties.put("dl.file.entry.preview.audio.containers", containers);
		}

		assertThat(components.audioProcessor.isSupported("audio/flac"), is(false));
		configuration.put("useAllSupportedAudioTypes", "true");
		components.audioProcessor.activate(configuration);
		assertThat(components.audioProcessor.isSupported("audio/flac"), is(true));
	}

	@Test
	public void videoProcessorStoresPreviewPerContainerAndThumbnail() throws Exception {
		final Path mp4 = ffmpeg("clip.mp4", "-f", "lavfi", "-i", "testsrc=duration=1:size=64x48:rate=10", "-pix_fmt", "yuv420p");
		assertThat(trigger(components.videoProcessor, mp4), hasItems(containsString(".mp4"), containsString(".ogv"), containsString(".jpg")));

		final Map<String, Object> configuration = QetcherComponents.configuration(properties, QetcherComponents.CONFIGURATION);
		assertThat(components.videoProcessor.isSupported("video/3gpp"), is(false));
		configuration.put("useAllSupportedVideoTypes", "true");
		components.videoProcessor.activate(configuration);
		assertThat(components.videoProcessor.isSupported("video/3gpp"), is(true));
	}

	/**
	 * Adds the file to the document library and triggers the processor twice, as Liferay does when
	 * a document is added; returns what the first run stored, after checking that the second
	 * changed nothing.
	 */
	private static List<String> trigger(final DLProcessor processor, final Path file) throws Exception {
		final FileEntry fileEntry = host.addDocument(file.toFile());
		final String part = "/" + fileEntry.getFileEntryId() + "/";
		processor.trigger(null, fileEntry.getFileVersion());
		final List<String> stored = host.listStoredFiles(part);
		final Path root = Paths.get(properties.getProperty("dl.store.file.system.root.dir"));
		final List<Long> modified = new ArrayList<>();
		for (final String name : stored) {
			modified.add(Files.getLastModifiedTime(root.resolve(name.substring(0, name.indexOf(" (")))).toMillis());
		}
		Thread.sleep(10);
		processor.trigger(null, fileEntry.getFileVersion());
		final List<Long> modifiedAgain = new ArrayList<>();
		for (final String name : host.listStoredFiles(part)) {
			modifiedAgain.add(Files.getLastModifiedTime(root.resolve(name.substring(0, name.indexOf(" (")))).toMillis());
		}
		assertThat(modifiedAgain, equalTo(modified));
		return stored;
	}

	private static Path png(final Path file, final Color color) throws Exception {
		final BufferedImage image = new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB);
		final Graphics2D graphics = image.createGraphics();
		graphics.setColor(color);
		graphics.fillRect(0, 0, 40, 30);
		graphics.dispose();
		ImageIO.write(image, "png", file.toFile());
		return file;
	}

	private static Path ffmpeg(final String name, final String... input) throws Exception {
		final Path file = TMP.getRoot().toPath().resolve(name);
		final List<String> command = new ArrayList<>();
		command.add("ffmpeg");
		command.add("-loglevel");
		command.add("error");
		command.addAll(java.util.Arrays.asList(input));
		command.add(file.toString());
		assertThat(new ProcessBuilder(command).inheritIO().start().waitFor(), equalTo(0));
		return file;
	}
}
