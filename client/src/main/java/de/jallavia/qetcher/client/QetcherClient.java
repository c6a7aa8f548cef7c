package de.jallavia.qetcher.client;

import de.jallavia.qetcher.client.model.v1.AvailableConversion;
import de.jallavia.qetcher.client.model.v1.AvailableNode;
import de.jallavia.qetcher.client.model.v1.ConversionFile;
import de.jallavia.qetcher.client.model.v1.FileExtensionInfos;
import de.jallavia.qetcher.client.model.v1.Job;
import de.jallavia.qetcher.client.model.v1.MediaTypeInfo;

import java.io.File;
import java.nio.file.OpenOption;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.List;
import java.util.concurrent.CompletableFuture;

/**
 * Client of the Qetcher conversion service. Every call runs asynchronously; a failure completes the
 * returned future exceptionally, a remote one with a QetcherClientException that carries the HTTP
 * status.
 */
public interface QetcherClient extends AutoCloseable {
	/**
	 * Builds a client; service addresses, key store and trust store are required.
	 */
	interface Builder {
		/**
		 * Addresses as "host:port", each giving the base URI https://host:port.
		 */
		Builder serviceAddresses(String... serviceAddresses);

		/**
		 * The key store holding the client certificate and its key; a null key password means the
		 * key has no password.
		 */
		Builder keyStore(KeyStore keyStore, String keyPassword);

		Builder trustStore(KeyStore trustStore);

		QetcherClient build();
	}

	CompletableFuture<ConversionFile> uploadFile(InputConversionFile inputFile);

	CompletableFuture<ConversionFile> getFile(String fileId);

	CompletableFuture<ConversionFile> getFile(ConversionFile file);

	CompletableFuture<List<ConversionFile>> getFiles();

	CompletableFuture<Void> deleteFile(String fileId);

	CompletableFuture<Void> deleteFile(ConversionFile file);

	/**
	 * Writes the file's contents to the target file with the given open options.
	 */
	CompletableFuture<Path> downloadAsFile(String fileId, Path file, OpenOption... openOptions);

	/**
	 * Creates or replaces the target file.
	 */
	CompletableFuture<Path> downloadAsFile(String fileId, Path file);

	CompletableFuture<File> downloadAsFile(String fileId, File file);

	/**
	 * Downloads to a new file in the default temporary directory; the caller deletes it.
	 */
	CompletableFuture<Path> downloadAsTempFile(String fileId);

	CompletableFuture<Path> downloadAsTempFile(String fileId, Path dir);

	CompletableFuture<byte[]> downloadAsByteArray(String fileId);

	/**
	 * Creates the job; an input file that is not uploaded yet is uploaded first.
	 */
	CompletableFuture<Job> createJob(InputJob inputJob);

	CompletableFuture<Job> getJob(String jobId);

	CompletableFuture<Job> getJob(Job job);

	CompletableFuture<List<Job>> getJobs();

	/**
	 * Completes with the job once its state is done (success, error or canceled).
	 */
	CompletableFuture<Job> getJobDone(String jobId);

	CompletableFuture<Job> getJobDone(Job job);

	CompletableFuture<Void> cancelJob(String jobId);

	CompletableFuture<Void> deleteJob(String jobId);

	CompletableFuture<Void> deleteJob(Job job);

	CompletableFuture<List<AvailableConversion>> getAvailableConversions();

	CompletableFuture<List<AvailableNode>> getAvailableNodes();

	CompletableFuture<List<MediaTypeInfo>> getMediaTypes();

	CompletableFuture<FileExtensionInfos> getFileExtensions();

	/**
	 * The media type the service gives the file name, e.g. by its extension.
	 */
	CompletableFuture<MediaTypeInfo> getMediaTypeForFilename(String filename);

	/**
	 * Releases the client's threads and connections; the client is unusable afterwards.
	 */
	@Override
	void close();
}
