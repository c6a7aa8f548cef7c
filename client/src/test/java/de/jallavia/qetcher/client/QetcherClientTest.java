/*
 * Integration tests that start the stub conversion server on a free port with test certificates
 * and drive it through one client built by QetcherClientBuilders. They cover file upload, listing,
 * download and deletion, PDF-to-text conversion with job deletion, canceling a queued job, the
 * lookup endpoints, the retry rule for remote 404 answers and the builder's check for missing
 * settings. Server and client live for the whole class, so tests can see each other's files and
 * jobs; that is why membership is checked with hasItem rather than exact lists.
 */
package de.jallavia.qetcher.client;

import static java.nio.charset.StandardCharsets.US_ASCII;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.hamcrest.MatcherAssert.assertThat;
import static org.hamcrest.Matchers.containsString;
import static org.hamcrest.Matchers.hasItem;
import static org.hamcrest.Matchers.is;
import static org.hamcrest.Matchers.not;
import static org.hamcrest.Matchers.nullValue;
import static org.junit.Assert.assertThrows;

import de.jallavia.micro.keystores.KeyStores;
import de.jallavia.qetch.client.QetchRemoteException;
import de.jallavia.qetch.client.common.Throwables;
import de.jallavia.qetcher.client.model.v1.AvailableNode;
import de.jallavia.qetcher.client.model.v1.ConversionFile;
import de.jallavia.qetcher.client.model.v1.Job;
import de.jallavia.qetcher.client.model.v1.JobState;
import de.jallavia.qetcher.client.model.v1.MediaType;
import de.jallavia.qetcher.client.model.v1.MediaTypes;
import de.jallavia.qetcher.client.model.v1.NodeLifecycle;
import de.jallavia.qetcher.stub.server.ConversionServer;

import java.io.ByteArrayInputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.concurrent.CompletionException;
import java.util.stream.Collectors;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The client as QetcherClientBuilders builds it, against the conversion server replacement.
 */
public class QetcherClientTest {
	/**
	 * A one-page PDF written as ASCII text; its page text is what the conversion test looks for in
	 * the TXT result.
	 */
	private static final byte[] PDF = ("%PDF-1.4\n1 0 obj<</Type/Catalog/Pages 2 0 R>>endobj\n"
			+ "2 0 obj<</Type/Pages/Kids[3 0 R]/Count 1>>endobj\n"
			+ "3 0 obj<</Type/Page/Parent 2 0 R/MediaBox[0 0 300 100]/Contents 4 0 R/Resources<</Font<</F1 5 0 R>>>>>>endobj\n"
			+ "4 0 obj<</Length 43>>stream\nBT /F1 18 Tf 20 40 Td (Hello Qetcher) Tj ET\nendstream endobj\n"
			+ "5 0 obj<</Type/Font/Subtype/Type1/BaseFont/Helvetica>>endobj\ntrailer<</Root 1 0 R>>\n%%EOF\n").getBytes(US_ASCII);

	private static ConversionServer server;
	private static QetcherClient client;

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@BeforeClass
	public static void start() {
		// Port 0 lets the server pick a free port, and the client is then built for whatever port
		// it got.
		server = ConversionServer.start(0, Paths.get("target/certs"));
		client = newClient(server.getPort());
	}

	@AfterClass
	public static void stop() {
		client.close();
		server.close();
	}

	/**
	 * The key store and the CA certificate come from target/certs, the same directory the server
	 * was started with.
	 */
	private static QetcherClient newClient(final int port) {
		return QetcherClientBuilders.client()
				.serviceAddresses("localhost:" + port)
				.keyStore(KeyStores.load("target/certs/client.p12", "changeit", "PKCS12"), "changeit")
				.trustStore(KeyStores.loadPemCertificates("target/certs/ca.pem", null))
				.build();
	}

	private static InputConversionFile input(final byte[] content, final MediaType mediaType) {
		// The body provider opens a new stream over the same bytes on each call, so the body can
		// be sent more than once.
		return QetcherClientBuilders.inputFile().bodyProvider(() -> new ByteArrayInputStream(content)).mediaType(mediaType).build();
	}

	private static List<String> fileIds() {
		// Lists the ids of all files on the shared server, including files that other tests left
		// behind.
		return client.getFiles().join().stream().map(ConversionFile::getFileId).collect(Collectors.toList());
	}

	private static List<String> jobIds() {
		return client.getJobs().join().stream().map(Job::getJobId).collect(Collectors.toList());
	}

	@Test
	public void uploadsGetsListsDownloadsAndDeletesFiles() throws Exception {
		final byte[] content = "some text".getBytes(UTF_8);
		final ConversionFile file = client.uploadFile(input(content, MediaTypes.TXT)).join();
		final String fileId = file.getFileId();
		assertThat(client.getFile(fileId).join().getMediaType(), is(MediaTypes.TXT));
		assertThat(client.getFile(file).join().getSize().intValue(), is(content.length));
		assertThat(fileIds(), hasItem(fileId));

		assertThat(client.downloadAsByteArray(fileId).join(), is(content));
		final Path target = tmp.getRoot().toPath().resolve("a.txt");
		// Both downloads write to the same path, through the Path and the File overloads, so the
		// second one goes to a file that already exists.
		assertThat(Files.readAllBytes(client.downloadAsFile(fileId, target).join()), is(content));
		assertThat(Files.readAllBytes(client.downloadAsFile(fileId, target.toFile()).join().toPath()), is(content));
		// The temp file is created inside the given directory, here the rule's temporary folder,
		// which is removed after the test.
		final Path tempFile = client.downloadAsTempFile(fileId, tmp.getRoot().toPath()).join();
		assertThat(Files.readAllBytes(tempFile), is(content));

		client.deleteFile(file).join();
		assertThat(fileIds(), not(hasItem(fileId)));
	}

	@Test
	public void convertsPdfToTextAndDeletesTheJobWithItsResult() {
		final Job job = client.createJob(QetcherClientBuilders.job()
				.fromFile(input(PDF, MediaTypes.PDF)).toMediaType(MediaTypes.TXT).referrer("test").build()).join();
		final Job done = client.getJobDone(job).join();
		assertThat(done.getState(), is(JobState.SUCCESS));
		final String resultFileId = done.getResultFileIds().get(0);
		assertThat(new String(client.downloadAsByteArray(resultFileId).join(), UTF_8), containsString("Hello Qetcher"));
		assertThat(client.getJob(job.getJobId()).join().getReferrer(), is("test"));
		assertThat(jobIds(), hasItem(job.getJobId()));

		// a done job can't be canceled
		final CompletionException e = assertThrows(CompletionException.class, () -> client.cancelJob(job.getJobId()).join());
		// The server's refusal arrives as a QetchRemoteException nested in the
		// CompletionException, carrying status 409 for canceling a finished job.
		assertThat(Throwables.firstCause(e, QetchRemoteException.class).getStatusCode(), is(409));

		client.deleteJob(done).join();
		assertThat(jobIds(), not(hasItem(job.getJobId())));
		// Deleting the job also removed its result file.
		assertThat(fileIds(), not(hasItem(resultFileId)));
	}

	@Test
	public void cancelsJobNotDoneYet() {
		final ConversionFile pdf = client.uploadFile(input(PDF, MediaTypes.PDF)).join();
		// the server runs one job at a time: the second waits behind the first
		client.createJob(QetcherClientBuilders.job().fromFile(pdf).toMediaType(MediaTypes.PNG.withParameter("resolution", "600")).build()).join();
		// Queued behind the PNG job above, so the cancel reaches it before it runs.
		final Job job = client.createJob(QetcherClientBuilders.job().fromFile(pdf).toMediaType(MediaTypes.TXT).build()).join();
		client.cancelJob(job.getJobId()).join();
		final Job done = client.getJobDone(job.getJobId()).join();
		assertThat(done.getState(), is(JobState.CANCELED));
		// A canceled job produced no result files.
		assertThat(done.getResultFileIds().isEmpty(), is(true));
	}

	@Test
	public void reportsConversionsNodesMediaTypesAndExtensions() {
		assertThat(client.getAvailableConversions().join().stream()
				.anyMatch(c -> c.getConversion().getFrom().equals(MediaTypes.PDF) && c.getConversion().getTo().equals(MediaTypes.PNG)), is(true));
		// The first node listed is the stub server itself, reported as fully functional and on the
		// port it listens on.
		final AvailableNode node = client.getAvailableNodes().join().get(0);
		assertThat(node.getNodeLifecycle(), is(NodeLifecycle.FULLY_FUNCTIONAL));
		assertThat(node.getAddress().getPort(), is(server.getPort()));
		assertThat(client.getMediaTypes().join().stream().anyMatch(info -> info.getMediaType().equals(MediaTypes.PDF) && info.getExtensions().contains("pdf")), is(true));
		// The upper-case extension PDF still resolves to the PDF media type.
		assertThat(client.getFileExtensions().join().getMediaType("PDF").get(), is(MediaTypes.PDF));
		assertThat(client.getMediaTypeForFilename("report.pdf").join().getMediaType(), is(MediaTypes.PDF));
	}

	@Test
	public void retriesRemoteNotFoundUpToTenTriesAndNothingElse() throws Exception {
		// getFile on an unknown id is tried ten times in all: the last 404 is thrown, and the nine
		// earlier failures are attached to it as suppressed exceptions.
		final CompletionException notFound = assertThrows(CompletionException.class, () -> client.getFile("missing").join());
		assertThat(Throwables.firstCause(notFound, QetchRemoteException.class).getStatusCode(), is(404));
		assertThat(notFound.getSuppressed().length, is(9));

		// Binds a free port and releases it at once, so nothing is listening there when the second
		// client connects.
		final int freePort;
		try (java.net.ServerSocket socket = new java.net.ServerSocket(0)) {
			freePort = socket.getLocalPort();
		}
		try (QetcherClient unreachable = newClient(freePort)) {
			final CompletionException refused = assertThrows(CompletionException.class, () -> unreachable.getFiles().join());
			// A refused connection carries no remote status and is not retried, so no suppressed
			// failures are attached.
			assertThat(Throwables.firstCause(refused, QetchRemoteException.class), is(nullValue()));
			assertThat(refused.getSuppressed().length, is(0));
		}
	}

	@Test
	public void buildRejectsMissingSettings() {
		// With only an address set, build fails and its message names the key store.
		final QetcherClientException e = assertThrows(QetcherClientException.class, () -> QetcherClientBuilders.client().serviceAddresses("localhost:1").build());
		assertThat(e.getMessage(), containsString("key store"));
	}
}
