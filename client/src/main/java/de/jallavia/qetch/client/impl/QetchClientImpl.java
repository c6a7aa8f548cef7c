/*
 * Implements the client over HttpsURLConnection with JSON bodies. Every public method reaches the
 * network through getJson, sendJson or call, and call runs execute on the client's executor. For
 * each request, execute joins the supplier's current base URI and the path, sends the optional
 * body, turns a status outside 2xx into a QetchRemoteException and otherwise hands the response
 * stream to a ResponseReader. The constructor builds the TLS socket factory, the JSON mapper and
 * the thread pool, and the requests share them. getJobDone polls through the shared delay
 * scheduler until the job is done, and close() shuts down the executor.
 */
package de.jallavia.qetch.client.impl;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;

import de.jallavia.qetch.client.QetchRemoteException;
import de.jallavia.qetch.client.common.concurrent.Delay;
import de.jallavia.qetch.client.impl.lookup.DynamicServiceUriSupplier;
import de.jallavia.qetch.client.impl.lookup.ServiceUriSupplier;
import de.jallavia.qetcher.client.InputConversionFile;
import de.jallavia.qetcher.client.InputJob;
import de.jallavia.qetcher.client.QetcherClient;
import de.jallavia.qetcher.client.QetcherClientException;
import de.jallavia.qetcher.client.httpclient.BodyProvider;
import de.jallavia.qetcher.client.model.v1.AvailableConversion;
import de.jallavia.qetcher.client.model.v1.AvailableConversions;
import de.jallavia.qetcher.client.model.v1.AvailableNode;
import de.jallavia.qetcher.client.model.v1.AvailableNodes;
import de.jallavia.qetcher.client.model.v1.ConversionFile;
import de.jallavia.qetcher.client.model.v1.ConversionFiles;
import de.jallavia.qetcher.client.model.v1.Error;
import de.jallavia.qetcher.client.model.v1.FileExtensionInfos;
import de.jallavia.qetcher.client.model.v1.Job;
import de.jallavia.qetcher.client.model.v1.JobPatch;
import de.jallavia.qetcher.client.model.v1.JobState;
import de.jallavia.qetcher.client.model.v1.Jobs;
import de.jallavia.qetcher.client.model.v1.MediaTypeInfo;
import de.jallavia.qetcher.client.model.v1.MediaTypeInfos;
import de.jallavia.qetcher.client.model.v1.jackson.QetcherJacksonAnnotationIntrospector;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.nio.file.OpenOption;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.time.Duration;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Speaks HTTPS with a client certificate and JSON to the service. Every call runs on the client's
 * own executor; the base URI of each request comes from the service URI supplier. The public
 * methods call only private helpers, never each other, so a subclass that wraps them (the retrying
 * client) wraps each call once.
 */
public class QetchClientImpl implements QetcherClient {
	private static final Logger LOG = LoggerFactory.getLogger(QetchClientImpl.class);

	/**
	 * Pause between polls in getJobDone; a job that runs for 10 s costs at most about 40 GET
	 * requests, fewer when each request itself takes time.
	 */
	private static final long JOB_POLL_DELAY_MILLIS = 250;
	private static final int CONNECT_TIMEOUT_MILLIS = 30_000;
	/**
	 * The read timeout applies to each blocking read, not to the whole transfer, so a slow but
	 * steady download is not cut off after 120 s.
	 */
	private static final int READ_TIMEOUT_MILLIS = 120_000;

	/**
	 * Asked once per request in execute, so a new answer affects only later requests.
	 */
	private final ServiceUriSupplier serviceUriSupplier;
	private final SSLSocketFactory sslSocketFactory;
	private final ObjectMapper objectMapper;
	/**
	 * A cached pool grows with the number of concurrent calls and lets idle threads expire; daemon
	 * threads never keep the JVM alive.
	 */
	private final ExecutorService executor;

	public QetchClientImpl(final QetchClientBuilderImpl builder, final ServiceUriSupplier serviceUriSupplier) {
		this.serviceUriSupplier = serviceUriSupplier;
		// Built once and set on every connection; a GeneralSecurityException becomes a
		// QetcherClientException, so the constructor fails.
		this.sslSocketFactory = newSslSocketFactory(builder);
		// Dates and durations are written as ISO-8601 strings, and unknown properties in responses
		// are ignored, so extra fields sent by the service don't break parsing.
		this.objectMapper = new ObjectMapper()
				.setAnnotationIntrospector(new QetcherJacksonAnnotationIntrospector())
				.registerModule(new JavaTimeModule())
				.disable(SerializationFeature.WRITE_DATES_AS_TIMESTAMPS)
				.disable(SerializationFeature.WRITE_DURATIONS_AS_TIMESTAMPS)
				.disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES);
		// Numbers the threads qetcher-client-1, qetcher-client-2 and so on.
		final AtomicInteger threadCount = new AtomicInteger();
		this.executor = Executors.newCachedThreadPool(runnable -> {
			final Thread thread = new Thread(runnable, "qetcher-client-" + threadCount.incrementAndGet());
			thread.setDaemon(true);
			return thread;
		});
	}

	/**
	 * A null key password is no password: KeyManagerFactory needs an array, so it gets an empty one.
	 */
	private static SSLSocketFactory newSslSocketFactory(final QetchClientBuilderImpl builder) {
		try {
			final KeyManagerFactory keyManagerFactory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			final String keyPassword = builder.getKeyPassword();
			keyManagerFactory.init(builder.getKeyStore(), keyPassword == null ? new char[0] : keyPassword.toCharArray());
			final TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			trustManagerFactory.init(builder.getTrustStore());
			// The null SecureRandom makes the context use the default source of randomness.
			final SSLContext sslContext = SSLContext.getInstance("TLS");
			sslContext.init(keyManagerFactory.getKeyManagers(), trustManagerFactory.getTrustManagers(), null);
			return sslContext.getSocketFactory();
		} catch (final GeneralSecurityException e) {
			throw new QetcherClientException("Unable to set up TLS with the given key store and trust store", e);
		}
	}

	@Override
	public CompletableFuture<ConversionFile> uploadFile(final InputConversionFile inputFile) {
		// Uses the file's own delete timeout, which may be null; createJob passes the job's
		// timeout when the file has none.
		return doUploadFile(inputFile, inputFile.getDeleteTimeout());
	}

	@Override
	public CompletableFuture<ConversionFile> getFile(final String fileId) {
		return doGetFile(fileId);
	}

	@Override
	public CompletableFuture<ConversionFile> getFile(final ConversionFile file) {
		return doGetFile(file.getFileId());
	}

	@Override
	public CompletableFuture<List<ConversionFile>> getFiles() {
		// A response without a list yields an empty list instead of null; the other list getters
		// do the same.
		return getJson("/v1/files", ConversionFiles.class).thenApply(files -> nonNull(files.getConversionFiles()));
	}

	@Override
	public CompletableFuture<Void> deleteFile(final String fileId) {
		return doDeleteFile(fileId);
	}

	@Override
	public CompletableFuture<Void> deleteFile(final ConversionFile file) {
		return doDeleteFile(file.getFileId());
	}

	@Override
	public CompletableFuture<Path> downloadAsFile(final String fileId, final Path file, final OpenOption... openOptions) {
		return doDownloadAsFile(fileId, file, openOptions);
	}

	@Override
	public CompletableFuture<Path> downloadAsFile(final String fileId, final Path file) {
		return doDownloadAsFile(fileId, file);
	}

	@Override
	public CompletableFuture<File> downloadAsFile(final String fileId, final File file) {
		// Downloads to the File's path and then completes with the File object the caller passed
		// in.
		return doDownloadAsFile(fileId, file.toPath()).thenApply(path -> file);
	}

	@Override
	public CompletableFuture<Path> downloadAsTempFile(final String fileId) {
		return doDownloadAsTempFile(fileId, Paths.get(System.getProperty("java.io.tmpdir")));
	}

	@Override
	public CompletableFuture<Path> downloadAsTempFile(final String fileId, final Path dir) {
		return doDownloadAsTempFile(fileId, dir);
	}

	@Override
	public CompletableFuture<byte[]> downloadAsByteArray(final String fileId) {
		// Holds the whole content in memory.
		return call("GET", contentPath(fileId), null, null, in -> {
			final ByteArrayOutputStream out = new ByteArrayOutputStream();
			copy(in, out);
			return out.toByteArray();
		});
	}

	/**
	 * An input file still to upload is uploaded first; without its own delete timeout it gets the
	 * job's, so the service can expire it with the job.
	 */
	@Override
	public CompletableFuture<Job> createJob(final InputJob inputJob) {
		final CompletableFuture<ConversionFile> inputFile;
		if (inputJob.getUploadedFile() != null) {
			inputFile = CompletableFuture.completedFuture(inputJob.getUploadedFile());
		} else {
			final Duration deleteTimeout = inputJob.getInputFile().getDeleteTimeout();
			// Example: an input file without a delete timeout and a job with PT1H are uploaded
			// with "?deleteTimeout=PT1H"; if both are null, the parameter is left out.
			inputFile = doUploadFile(inputJob.getInputFile(), deleteTimeout != null ? deleteTimeout : inputJob.getDeleteTimeout());
		}
		return inputFile.thenCompose(file -> {
			// LinkedHashMap keeps the JSON keys in insertion order; optional fields that are null
			// are left out rather than sent as null.
			final Map<String, Object> request = new LinkedHashMap<>();
			// The service takes a list of file ids, and this job always sends exactly one.
			request.put("inputFileIds", Collections.singletonList(file.getFileId()));
			request.put("fromMediaType", inputJob.getFromMediaType());
			request.put("toMediaType", inputJob.getToMediaType());
			putIfNotNull(request, "referrer", inputJob.getReferrer());
			putIfNotNull(request, "cancelTimeout", inputJob.getCancelTimeout());
			putIfNotNull(request, "deleteTimeout", inputJob.getDeleteTimeout());
			return sendJson("POST", "/v1/jobs", request, Job.class);
		});
	}

	@Override
	public CompletableFuture<Job> getJob(final String jobId) {
		return doGetJob(jobId);
	}

	@Override
	public CompletableFuture<Job> getJob(final Job job) {
		return doGetJob(job.getJobId());
	}

	@Override
	public CompletableFuture<List<Job>> getJobs() {
		return getJson("/v1/jobs", Jobs.class).thenApply(jobs -> nonNull(jobs.getJobs()));
	}

	@Override
	public CompletableFuture<Job> getJobDone(final String jobId) {
		return doGetJobDone(jobId);
	}

	@Override
	public CompletableFuture<Job> getJobDone(final Job job) {
		return doGetJobDone(job.getJobId());
	}

	/**
	 * Sends the JobPatch as POST with the method override header: Java 8's connection can't send
	 * PATCH.
	 */
	@Override
	public CompletableFuture<Void> cancelJob(final String jobId) {
		// The patch is a lambda that reports only the CANCELED state; the job the service returns
		// is parsed and then dropped.
		final JobPatch jobPatch = () -> JobState.CANCELED;
		return sendJson("PATCH", jobPath(jobId), jobPatch, JobPatch.class, Job.class).thenApply(job -> null);
	}

	@Override
	public CompletableFuture<Void> deleteJob(final String jobId) {
		return doDeleteJob(jobId);
	}

	@Override
	public CompletableFuture<Void> deleteJob(final Job job) {
		return doDeleteJob(job.getJobId());
	}

	@Override
	public CompletableFuture<List<AvailableConversion>> getAvailableConversions() {
		return getJson("/v1/conversions", AvailableConversions.class).thenApply(conversions -> nonNull(conversions.getAvailableConversions()));
	}

	/**
	 * With a dynamic service URI supplier the reported nodes become the ones later requests choose
	 * from.
	 */
	@Override
	public CompletableFuture<List<AvailableNode>> getAvailableNodes() {
		// The supplier's nodes change only when the call succeeds; a failed call leaves them as
		// they were.
		return getJson("/v1/nodes", AvailableNodes.class).thenApply(availableNodes -> {
			final List<AvailableNode> nodes = nonNull(availableNodes.getAvailableNodes());
			if (serviceUriSupplier instanceof DynamicServiceUriSupplier) {
				((DynamicServiceUriSupplier) serviceUriSupplier).getNodesHolder().setNodes(nodes);
			}
			return nodes;
		});
	}

	@Override
	public CompletableFuture<List<MediaTypeInfo>> getMediaTypes() {
		return getJson("/v1/mediatypes", MediaTypeInfos.class).thenApply(infos -> nonNull(infos.getMediaTypeInfos()));
	}

	@Override
	public CompletableFuture<FileExtensionInfos> getFileExtensions() {
		return getJson("/v1/fileextensions", FileExtensionInfos.class);
	}

	@Override
	public CompletableFuture<MediaTypeInfo> getMediaTypeForFilename(final String filename) {
		// The file name goes into the query string encoded, so characters such as '&' or '?' in it
		// can't break the URL.
		return getJson("/v1/mediatypes/forfilename?filename=" + encode(filename), MediaTypeInfo.class);
	}

	/**
	 * Running calls are interrupted; later calls fail.
	 */
	@Override
	public void close() {
		executor.shutdownNow();
	}

	private CompletableFuture<ConversionFile> doUploadFile(final InputConversionFile inputFile, final Duration deleteTimeout) {
		// The timeout is sent in ISO-8601 form, e.g. PT1H, and encoded; a null timeout sends no
		// parameter.
		final String path = "/v1/files" + (deleteTimeout == null ? "" : "?deleteTimeout=" + encode(deleteTimeout.toString()));
		// The media type's string form becomes the Content-Type, and the body is streamed from the
		// provider.
		return call("POST", path, inputFile.getMediaType().toString(), inputFile.getBodyProvider(), readJson(ConversionFile.class));
	}

	private CompletableFuture<ConversionFile> doGetFile(final String fileId) {
		return getJson("/v1/files/" + encode(fileId), ConversionFile.class);
	}

	private CompletableFuture<Void> doDeleteFile(final String fileId) {
		// The reader ignores the response body and completes with null.
		return call("DELETE", "/v1/files/" + encode(fileId), null, null, in -> null);
	}

	private CompletableFuture<Path> doDownloadAsFile(final String fileId, final Path file, final OpenOption... openOptions) {
		return call("GET", contentPath(fileId), null, null, in -> {
			// With no open options, Files.newOutputStream creates the file or truncates an
			// existing one; unlike the temporary-file variant, a partly written target is left in
			// place on failure.
			try (OutputStream out = Files.newOutputStream(file, openOptions)) {
				copy(in, out);
			}
			return file;
		});
	}

	/**
	 * The temporary file is deleted only when the download fails, as then the caller never gets it.
	 */
	private CompletableFuture<Path> doDownloadAsTempFile(final String fileId, final Path dir) {
		return call("GET", contentPath(fileId), null, null, in -> {
			// The reader runs only after a 2xx status, so a remote error never creates a temporary
			// file; the name is "qetcher-", a random part and ".tmp".
			final Path file = Files.createTempFile(dir, "qetcher-", ".tmp");
			try (OutputStream out = Files.newOutputStream(file)) {
				copy(in, out);
			} catch (final IOException | RuntimeException e) {
				Files.deleteIfExists(file);
				// The same exception is rethrown after the cleanup, so call still wraps an
				// IOException with the method and path.
				throw e;
			}
			return file;
		});
	}

	private CompletableFuture<Job> doGetJob(final String jobId) {
		return getJson(jobPath(jobId), Job.class);
	}

	private CompletableFuture<Job> doGetJobDone(final String jobId) {
		final CompletableFuture<Job> result = new CompletableFuture<>();
		// The result is completed only by the chain of polls; it is never completed directly here.
		pollJobDone(jobId, result);
		return result;
	}

	/**
	 * Gets the job and, while it is not done, asks again after a short delay.
	 */
	private void pollJobDone(final String jobId, final CompletableFuture<Job> result) {
		// doGetJob is private, so overriding getJob in a subclass does not change these polls, and
		// any error ends polling with that error.
		doGetJob(jobId).whenComplete((job, error) -> {
			if (error != null) {
				result.completeExceptionally(error);
			} else if (job.getState().isDone()) {
				result.complete(job);
			} else {
				// Each wait schedules one task on the shared delay thread; that task only calls
				// pollJobDone, which starts an asynchronous GET, so the thread is held only
				// briefly.
				Delay.delayedExecutor(JOB_POLL_DELAY_MILLIS, TimeUnit.MILLISECONDS).execute(() -> pollJobDone(jobId, result));
			}
		});
	}

	private CompletableFuture<Void> doDeleteJob(final String jobId) {
		return call("DELETE", jobPath(jobId), null, null, in -> null);
	}

	private <T> CompletableFuture<T> getJson(final String path, final Class<T> responseType) {
		return call("GET", path, null, null, readJson(responseType));
	}

	private <T> CompletableFuture<T> sendJson(final String method, final String path, final Object request, final Class<T> responseType) {
		// Object.class makes the writer use the request's runtime class.
		return sendJson(method, path, request, Object.class, responseType);
	}

	/**
	 * The request is written as its request type, so an interface's properties are sent.
	 */
	private <T> CompletableFuture<T> sendJson(final String method, final String path, final Object request, final Class<?> requestType, final Class<T> responseType) {
		final byte[] body;
		try {
			// A serialization failure comes back as a failed future instead of an exception thrown
			// to the caller, so every error shows up the same way.
			body = objectMapper.writerFor(requestType).writeValueAsBytes(request);
		} catch (final IOException e) {
			final CompletableFuture<T> failed = new CompletableFuture<>();
			failed.completeExceptionally(new QetcherClientException("Unable to write request to " + path, e));
			return failed;
		}
		// Each call to open returns a new stream over the same bytes, so the body can be opened
		// more than once.
		return call(method, path, "application/json", () -> new ByteArrayInputStream(body), readJson(responseType));
	}

	private <T> ResponseReader<T> readJson(final Class<T> responseType) {
		return in -> objectMapper.readValue(in, responseType);
	}

	private <T> CompletableFuture<T> call(final String method, final String path, final String contentType, final BodyProvider body, final ResponseReader<T> reader) {
		return CompletableFuture.supplyAsync(() -> {
			try {
				return execute(method, path, contentType, body, reader);
			} catch (final IOException e) {
				// Only IOException is caught here; a QetchRemoteException is unchecked, passes
				// through unchanged and reaches the future wrapped by supplyAsync in a
				// CompletionException.
				throw new CompletionException(new QetcherClientException(method + " " + path + " failed: " + e, e));
			}
		}, executor);
	}

	private <T> T execute(final String method, final String path, final String contentType, final BodyProvider body, final ResponseReader<T> reader) throws IOException {
		final URL url = new URL(serviceUriSupplier.get() + path);
		LOG.debug("{} {}", method, url);
		// The cast needs an https base URI.
		final HttpsURLConnection connection = (HttpsURLConnection) url.openConnection();
		connection.setSSLSocketFactory(sslSocketFactory);
		connection.setConnectTimeout(CONNECT_TIMEOUT_MILLIS);
		connection.setReadTimeout(READ_TIMEOUT_MILLIS);
		if ("PATCH".equals(method)) {
			connection.setRequestMethod("POST");
			// HttpURLConnection rejects PATCH as a request method, so the request goes as POST and
			// this header names the real method.
			connection.setRequestProperty("X-HTTP-Method-Override", "PATCH");
		} else {
			connection.setRequestMethod(method);
		}
		if (body != null) {
			connection.setDoOutput(true);
			// A chunk length of 0 selects the default chunk size; the body is streamed without
			// knowing its length, not buffered.
			connection.setChunkedStreamingMode(0);
			connection.setRequestProperty("Content-Type", contentType);
			// Both streams are closed before the response code is read, which ends the request
			// body.
			try (InputStream in = body.open(); OutputStream out = connection.getOutputStream()) {
				copy(in, out);
			}
		}
		final int status = connection.getResponseCode();
		// Any 2xx passes, e.g. 200 or 204; anything else, e.g. 404, is thrown from here.
		if (status < 200 || status > 299) {
			// The error stream can be null when the response has no body; toRemoteException then
			// uses an empty message.
			throw toRemoteException(method, url, status, connection.getErrorStream());
		}
		// The stream is closed even when the reader ignores it, as the DELETE readers do.
		try (InputStream in = connection.getInputStream()) {
			return reader.read(in);
		}
	}

	private QetchRemoteException toRemoteException(final String method, final URL url, final int status, final InputStream errorStream) {
		String message = "";
		if (errorStream != null) {
			try (InputStream in = errorStream) {
				final ByteArrayOutputStream out = new ByteArrayOutputStream();
				copy(in, out);
				// The raw body text is kept first, so it stays the message when the body is not a
				// JSON Error.
				message = out.toString("UTF-8");
				final Error error = objectMapper.readValue(out.toByteArray(), Error.class);
				// Example: an Error with message "not found" and id 7 gives "not found (error id
				// 7)".
				message = error.getMessage() + " (error id " + error.getErrorId() + ")";
			} catch (final IOException | RuntimeException e) {
				// A parse failure is logged only at debug level and does not replace the remote
				// failure.
				LOG.debug("Error body of {} {} is no Error: {}", method, url, message, e);
			}
		}
		return new QetchRemoteException(status, method + " " + url + " returned " + status + ": " + message);
	}

	private static String contentPath(final String fileId) {
		return "/v1/files/" + encode(fileId) + "/content";
	}

	private static String jobPath(final String jobId) {
		return "/v1/jobs/" + encode(jobId);
	}

	private static String encode(final String s) {
		try {
			// URLEncoder uses form encoding: a space becomes '+', and '/' becomes %2F, so an id
			// can't add path segments.
			return URLEncoder.encode(s, "UTF-8");
		} catch (final UnsupportedEncodingException e) {
			// Every Java runtime supports UTF-8, so this branch does not occur in practice.
			throw new IllegalStateException(e);
		}
	}

	private static void putIfNotNull(final Map<String, Object> map, final String key, final Object value) {
		if (value != null) {
			map.put(key, value);
		}
	}

	private static <T> List<T> nonNull(final List<T> list) {
		// A null list becomes an empty immutable list, so callers can't add to it.
		return list == null ? Collections.emptyList() : list;
	}

	private static void copy(final InputStream in, final OutputStream out) throws IOException {
		final byte[] buffer = new byte[8192];
		int n;
		// Reads until read returns -1; a read of 0 bytes just loops again.
		while ((n = in.read(buffer)) >= 0) {
			out.write(buffer, 0, n);
		}
	}

	@FunctionalInterface
	private interface ResponseReader<T> {
		T read(InputStream in) throws IOException;
	}
}
