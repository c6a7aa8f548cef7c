// Replaces the Qetcher conversion service, which cannot be had here: a small HTTPS server on
// localhost speaking its protocol, with conversions handed to Tika, PDFBox, LibreOffice and ffmpeg.
package de.jallavia.qetcher.stub.server;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsParameters;
import com.sun.net.httpserver.HttpsServer;

import de.jallavia.micro.keystores.KeyStores;
import de.jallavia.qetcher.client.model.v1.Builders;
import de.jallavia.qetcher.client.model.v1.FileExtensionInfos;
import de.jallavia.qetcher.client.model.v1.JobState;
import de.jallavia.qetcher.client.model.v1.MediaType;
import de.jallavia.qetcher.client.model.v1.MediaTypeInfos;
import de.jallavia.qetcher.client.model.v1.NodeLifecycle;
import de.jallavia.qetcher.client.model.v1.builder.AvailableConversionsBuilder;
import de.jallavia.qetcher.client.model.v1.builder.AvailableNodeBuilder;
import de.jallavia.qetcher.client.model.v1.builder.AvailableNodesBuilder;
import de.jallavia.qetcher.client.model.v1.builder.ConversionFilesBuilder;
import de.jallavia.qetcher.client.model.v1.builder.JobsBuilder;
import de.jallavia.qetcher.client.model.v1.jackson.QetcherJacksonAnnotationIntrospector;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.time.Duration;
import java.time.Instant;
import java.time.format.DateTimeParseException;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.TrustManagerFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Serves /v1/files, /v1/jobs, /v1/conversions, /v1/nodes, /v1/mediatypes and /v1/fileextensions
 * over HTTPS on the loopback address. Clients must show a certificate signed by the CA in the
 * certificate directory (see make-certs.sh). Errors are answered with the model's Error.
 */
public final class ConversionServer {
	private static final Logger LOG = LoggerFactory.getLogger(ConversionServer.class);

	private static final String PASSWORD = "changeit";

	private final String nodeId = UUID.randomUUID().toString();
	private final ObjectMapper objectMapper = new ObjectMapper()
			.setAnnotationIntrospector(new QetcherJacksonAnnotationIntrospector())
			.registerModule(new JavaTimeModule())
			.disable(SerializationFeature.WRITE_DATES_AS_TIMESTAMPS)
			.disable(SerializationFeature.WRITE_DURATIONS_AS_TIMESTAMPS)
			.disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES);
	private final TikaMediaTypes mediaTypes = new TikaMediaTypes();
	private final Path workDir;
	private final Converters converters;
	private final ExecutorService requestExecutor = Executors.newCachedThreadPool();
	// One job at a time, so LibreOffice never runs twice on its profile
	private final ExecutorService jobExecutor = Executors.newSingleThreadExecutor();
	private final ScheduledExecutorService expiryExecutor = Executors.newSingleThreadScheduledExecutor();
	private final JobStore store;
	private final HttpsServer server;

	private ConversionServer(final int port, final Path certDir) throws IOException, GeneralSecurityException {
		workDir = Files.createTempDirectory("conversion-server");
		converters = new Converters(mediaTypes, workDir);
		store = new JobStore(nodeId, converters, jobExecutor);
		server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		final SSLContext sslContext = createSslContext(certDir);
		server.setHttpsConfigurator(new HttpsConfigurator(sslContext) {
			@Override
			public void configure(final HttpsParameters params) {
				final SSLParameters sslParameters = sslContext.getDefaultSSLParameters();
				sslParameters.setNeedClientAuth(true);
				params.setSSLParameters(sslParameters);
			}
		});
		server.createContext("/", this::handle);
		server.setExecutor(requestExecutor);
		server.start();
		expiryExecutor.scheduleWithFixedDelay(() -> store.expire(Instant.now()), 1, 1, TimeUnit.SECONDS);
	}

	/**
	 * Starts the server on localhost; port 0 takes a free port. certDir holds server.p12 and
	 * truststore.p12 as make-certs.sh writes them.
	 */
	public static ConversionServer start(final int port, final Path certDir) {
		try {
			return new ConversionServer(port, certDir);
		} catch (final IOException e) {
			throw new UncheckedIOException(e);
		} catch (final GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}

	private static SSLContext createSslContext(final Path certDir) throws GeneralSecurityException {
		final KeyStore keyStore = KeyStores.load(certDir.resolve("server.p12").toString(), PASSWORD, "PKCS12");
		final KeyStore trustStore = KeyStores.load(certDir.resolve("truststore.p12").toString(), PASSWORD, "PKCS12");
		final KeyManagerFactory keyManagerFactory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keyManagerFactory.init(keyStore, PASSWORD.toCharArray());
		final TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		trustManagerFactory.init(trustStore);
		final SSLContext sslContext = SSLContext.getInstance("TLS");
		sslContext.init(keyManagerFactory.getKeyManagers(), trustManagerFactory.getTrustManagers(), null);
		return sslContext;
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	public void close() {
		server.stop(0);
		requestExecutor.shutdownNow();
		jobExecutor.shutdownNow();
		expiryExecutor.shutdownNow();
		try {
			jobExecutor.awaitTermination(10, TimeUnit.SECONDS);
		} catch (final InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		try {
			Converters.delete(workDir);
		} catch (final IOException e) {
			LOG.warn("Cannot delete {}", workDir, e);
		}
	}

	/**
	 * Starts the server: port and certificate directory from the arguments, else from the system
	 * properties conversion.server.port (default 8443) and conversion.server.certs (default certs).
	 */
	public static void main(final String[] args) {
		final int port = Integer.parseInt(args.length > 0 ? args[0] : System.getProperty("conversion.server.port", "8443"));
		final Path certDir = Paths.get(args.length > 1 ? args[1] : System.getProperty("conversion.server.certs", "certs"));
		final ConversionServer server = start(port, certDir);
		Runtime.getRuntime().addShutdownHook(new Thread(server::close));
		LOG.info("Conversion server listens at https://localhost:{}/v1/ (certificates in {})", server.getPort(), certDir.toAbsolutePath());
	}

	private void handle(final HttpExchange exchange) throws IOException {
		try {
			try {
				route(exchange);
			} catch (final ServerException e) {
				sendError(exchange, e.getStatus(), e.getMessage());
			} catch (final JsonProcessingException | IllegalArgumentException | DateTimeParseException e) {
				sendError(exchange, 400, e.getMessage());
			} catch (final Exception e) {
				LOG.error("Cannot answer {} {}", exchange.getRequestMethod(), exchange.getRequestURI(), e);
				sendError(exchange, 500, e.toString());
			}
		} finally {
			exchange.close();
		}
	}

	private void route(final HttpExchange exchange) throws Exception {
		String method = exchange.getRequestMethod();
		if ("POST".equals(method) && "PATCH".equalsIgnoreCase(exchange.getRequestHeaders().getFirst("X-HTTP-Method-Override"))) {
			method = "PATCH";
		}
		final String[] segments = exchange.getRequestURI().getPath().split("/");
		if (segments.length < 3 || !"v1".equals(segments[1])) {
			throw new ServerException(404, "Not found: " + exchange.getRequestURI().getPath());
		}
		final String id = segments.length > 3 ? segments[3] : null;
		final StringBuilder route = new StringBuilder(method).append(' ').append(segments[2]);
		if (id != null) {
			route.append("forfilename".equals(id) ? "/forfilename" : "/{id}");
		}
		for (int i = 4; i < segments.length; i++) {
			route.append('/').append(segments[i]);
		}
		final Map<String, String> query = getQuery(exchange);
		switch (route.toString()) {
		case "POST files":
			final String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
			final String deleteTimeout = query.get("deleteTimeout");
			sendJson(exchange, 201, store.addFile(readBody(exchange),
					MediaType.valueOf(contentType == null ? "application/octet-stream" : contentType),
					deleteTimeout == null ? null : Duration.parse(deleteTimeout)));
			break;
		case "GET files":
			sendJson(exchange, 200, new ConversionFilesBuilder().conversionFiles(store.getFiles()).build());
			break;
		case "GET files/{id}":
			sendJson(exchange, 200, store.getFile(id));
			break;
		case "GET files/{id}/content":
			send(exchange, 200, store.getFile(id).getMediaType().toString(), store.getContent(id));
			break;
		case "DELETE files/{id}":
			store.deleteFile(id);
			send(exchange, 204, null, new byte[0]);
			break;
		case "POST jobs":
			final JsonNode job = objectMapper.readTree(readBody(exchange));
			sendJson(exchange, 201, store.createJob(
					objectMapper.convertValue(job.get("inputFileIds"), new TypeReference<List<String>>() {}),
					objectMapper.convertValue(job.get("fromMediaType"), MediaType.class),
					objectMapper.convertValue(job.get("toMediaType"), MediaType.class),
					objectMapper.convertValue(job.get("referrer"), String.class),
					objectMapper.convertValue(job.get("cancelTimeout"), Duration.class),
					objectMapper.convertValue(job.get("deleteTimeout"), Duration.class)));
			break;
		case "GET jobs":
			sendJson(exchange, 200, new JobsBuilder().jobs(store.getJobs()).build());
			break;
		case "GET jobs/{id}":
			sendJson(exchange, 200, store.getJob(id));
			break;
		case "PATCH jobs/{id}":
			final JobState state = objectMapper.convertValue(objectMapper.readTree(readBody(exchange)).get("state"), JobState.class);
			if (state != JobState.CANCELED) {
				throw new ServerException(422, "A job can only be patched to " + JobState.CANCELED);
			}
			sendJson(exchange, 200, store.cancelJob(id));
			break;
		case "DELETE jobs/{id}":
			store.deleteJob(id);
			send(exchange, 204, null, new byte[0]);
			break;
		case "GET conversions":
			sendJson(exchange, 200, new AvailableConversionsBuilder()
					.availableConversions(converters.getAvailableConversions(nodeId))
					.build());
			break;
		case "GET nodes":
			sendJson(exchange, 200, new AvailableNodesBuilder()
					.availableNodes(Collections.singletonList(new AvailableNodeBuilder()
							.nodeId(nodeId)
							.nodeName("conversion-server")
							.nodeLifecycle(NodeLifecycle.FULLY_FUNCTIONAL)
							.address(Builders.nodeAddress().host("localhost").port(getPort()).build())
							.build()))
					.build());
			break;
		case "GET mediatypes":
			sendJson(exchange, 200, new MediaTypeInfos(mediaTypes.getMediaTypeInfos()));
			break;
		case "GET mediatypes/forfilename":
			final String fileName = query.get("filename");
			if (fileName == null) {
				throw new ServerException(400, "No filename");
			}
			sendJson(exchange, 200, mediaTypes.getMediaTypeInfoForFileName(fileName)
					.orElseThrow(() -> new ServerException(404, "No media type for " + fileName)));
			break;
		case "GET fileextensions":
			sendJson(exchange, 200, new FileExtensionInfos(mediaTypes.getFileExtensionInfos()));
			break;
		default:
			throw new ServerException(404, "Not found: " + method + " " + exchange.getRequestURI().getPath());
		}
	}

	private static Map<String, String> getQuery(final HttpExchange exchange) throws IOException {
		final Map<String, String> query = new HashMap<>();
		final String rawQuery = exchange.getRequestURI().getRawQuery();
		if (rawQuery != null) {
			for (final String parameter : rawQuery.split("&")) {
				final int eq = parameter.indexOf('=');
				if (eq > 0) {
					query.put(URLDecoder.decode(parameter.substring(0, eq), "UTF-8"), URLDecoder.decode(parameter.substring(eq + 1), "UTF-8"));
				}
			}
		}
		return query;
	}

	private static byte[] readBody(final HttpExchange exchange) throws IOException {
		final ByteArrayOutputStream body = new ByteArrayOutputStream();
		try (InputStream in = exchange.getRequestBody()) {
			final byte[] buffer = new byte[8192];
			for (int n = in.read(buffer); n >= 0; n = in.read(buffer)) {
				body.write(buffer, 0, n);
			}
		}
		return body.toByteArray();
	}

	private void sendJson(final HttpExchange exchange, final int status, final Object body) throws IOException {
		send(exchange, status, "application/json", objectMapper.writeValueAsBytes(body));
	}

	private void sendError(final HttpExchange exchange, final int status, final String message) throws IOException {
		LOG.debug("Answering {} {} with {}: {}", exchange.getRequestMethod(), exchange.getRequestURI(), status, message);
		sendJson(exchange, status, JobStore.error(status, message));
	}

	private static void send(final HttpExchange exchange, final int status, final String contentType, final byte[] body) throws IOException {
		if (contentType != null) {
			exchange.getResponseHeaders().set("Content-Type", contentType);
		}
		// -1: no body (0 would mean a chunked one)
		exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		if (body.length > 0) {
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		}
	}
}
