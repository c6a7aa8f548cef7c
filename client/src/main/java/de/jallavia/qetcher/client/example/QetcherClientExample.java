/*
 * Command-line program that converts one file through the service. It builds a mutually
 * authenticated client and resolves the target media type and file extension from the service's
 * extension table. It then submits the input as a new job, waits for the job to finish, downloads
 * each result file and deletes the job. Try-with-resources closes the client even when a step
 * throws.
 */
package de.jallavia.qetcher.client.example;

import de.jallavia.micro.keystores.KeyStores;
import de.jallavia.qetcher.client.QetcherClient;
import de.jallavia.qetcher.client.QetcherClientBuilders;
import de.jallavia.qetcher.client.model.v1.FileExtensionInfo;
import de.jallavia.qetcher.client.model.v1.FileExtensionInfos;
import de.jallavia.qetcher.client.model.v1.Job;
import de.jallavia.qetcher.client.model.v1.JobState;
import de.jallavia.qetcher.client.model.v1.MediaType;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.List;

/**
 * Converts one file with the service and writes the results next to it (or into a target dir).
 * Arguments: service address (host:port), key store (PKCS12) path, key store password, trust
 * store PEM path, input file, target media type or file extension, optional target dir.
 */
public final class QetcherClientExample {
	private QetcherClientExample() {
	}

	public static void main(final String[] args) throws Exception {
		// Six arguments are required and a seventh is optional; with too few, the JVM exits with
		// status 2 before anything is read.
		if (args.length < 6) {
			System.err.println("Arguments: <host:port> <key store .p12> <key store password> <trust store .pem> <input file> <target media type or extension> [target dir]");
			System.exit(2);
		}
		final Path input = Paths.get(args[4]).toAbsolutePath();
		// Without a target dir the results go into the input file's own directory;
		// createDirectories also accepts a directory that already exists.
		final Path targetDir = Files.createDirectories(args.length > 6 ? Paths.get(args[6]) : input.getParent());
		try (QetcherClient client = QetcherClientBuilders.client()
				.serviceAddresses(args[0])
				.keyStore(KeyStores.load(args[1], args[2], "PKCS12"), args[2])
				.trustStore(KeyStores.loadPemCertificates(args[3], null))
				.build()) {
			final FileExtensionInfos extensions = client.getFileExtensions().join();
			final String target = args[5];
			// A slash marks a media type such as text/plain; otherwise the argument is an
			// extension such as txt, looked up in the service's table.
			final MediaType toMediaType = target.contains("/") ? MediaType.valueOf(target)
					: extensions.getMediaType(target).orElseThrow(() -> new IllegalArgumentException("Unknown extension: " + target));
			final String extension = target.contains("/") ? extensionOf(extensions, toMediaType) : target;
			// The source type comes from the service's lookup by file name, not from the file
			// contents.
			final MediaType fromMediaType = client.getMediaTypeForFilename(input.getFileName().toString()).join().getMediaType();
			System.out.println("Converting " + input + " (" + fromMediaType + ") to " + toMediaType);

			final Job job = client.createJob(QetcherClientBuilders.job()
					.fromFile(QetcherClientBuilders.inputFileFor(input).mediaType(fromMediaType).build())
					.toMediaType(toMediaType)
					.deleteTimeout(Duration.ofHours(1))
					.build()).join();
			final Job done = client.getJobDone(job).join();
			if (done.getState() != JobState.SUCCESS) {
				System.out.println("Job " + done.getJobId() + " ended " + done.getState() + ": " + (done.getError() == null ? "" : done.getError().getMessage()));
				System.exit(1);
			}
			// Drops only the last extension: report.tar.gz becomes report.tar, and a name without
			// a dot stays whole.
			final String baseName = input.getFileName().toString().replaceFirst("\\.[^.]*$", "");
			final List<String> resultFileIds = done.getResultFileIds();
			for (int i = 0; i < resultFileIds.size(); i++) {
				// Names are numbered only when there are several results: two give report-1.txt
				// and report-2.txt, while one gives report.txt.
				final String name = baseName + (resultFileIds.size() > 1 ? "-" + (i + 1) : "") + "." + extension;
				final Path result = client.downloadAsFile(resultFileIds.get(i), targetDir.resolve(name)).join();
				System.out.println("Wrote " + result.toAbsolutePath());
			}
			client.deleteJob(done).join();
		}
	}

	private static String extensionOf(final FileExtensionInfos extensions, final MediaType mediaType) {
		for (final FileExtensionInfo info : extensions.getEntries()) {
			if (info.getMediaType().getFullType().equals(mediaType.getFullType())) {
				return info.getExtension();
			}
		}
		// Media types with no listed extension still get a file name, ending in .out.
		return "out";
	}
}
