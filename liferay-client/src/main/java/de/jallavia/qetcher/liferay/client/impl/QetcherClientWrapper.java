/*
 * Implements QetcherClient by forwarding every call, close included, unchanged to the client
 * passed to the constructor. It keeps no state or behavior of its own beyond that reference.
 * Returned futures, their results and any exceptions therefore come straight from the delegate.
 */
package de.jallavia.qetcher.liferay.client.impl;

import de.jallavia.qetcher.client.InputConversionFile;
import de.jallavia.qetcher.client.InputJob;
import de.jallavia.qetcher.client.QetcherClient;
import de.jallavia.qetcher.client.model.v1.AvailableConversion;
import de.jallavia.qetcher.client.model.v1.AvailableNode;
import de.jallavia.qetcher.client.model.v1.ConversionFile;
import de.jallavia.qetcher.client.model.v1.FileExtensionInfos;
import de.jallavia.qetcher.client.model.v1.Job;
import de.jallavia.qetcher.client.model.v1.MediaTypeInfo;

import java.io.File;
import java.nio.file.OpenOption;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CompletableFuture;

public class QetcherClientWrapper implements QetcherClient {
	/**
	 * Target of every forwarded call, set once at construction and never replaced.
	 */
	private final QetcherClient delegate;

	/**
	 * The delegate must be non-null: it is stored without a check, and every method dereferences
	 * it.
	 */
	public QetcherClientWrapper(QetcherClient delegate) {
		this.delegate = delegate;
	}

	@Override
	public CompletableFuture<ConversionFile> uploadFile(final InputConversionFile inputFile) {
		return delegate.uploadFile(inputFile);
	}

	@Override
	public CompletableFuture<ConversionFile> getFile(final String fileId) {
		return delegate.getFile(fileId);
	}

	@Override
	public CompletableFuture<List<ConversionFile>> getFiles() {
		return delegate.getFiles();
	}

	@Override
	public CompletableFuture<Void> deleteFile(final String fileId) {
		return delegate.deleteFile(fileId);
	}

	/**
	 * The open options arrive as a varargs array and go to the delegate as they are. The delegate
	 * alone decides how an empty array is treated.
	 */
	@Override
	public CompletableFuture<Path> downloadAsFile(final String fileId, final Path file, final OpenOption... openOptions) {
		return delegate.downloadAsFile(fileId, file, openOptions);
	}

	@Override
	public CompletableFuture<Job> createJob(final InputJob inputJob) {
		return delegate.createJob(inputJob);
	}

	@Override
	public CompletableFuture<Job> getJob(final String jobId) {
		return delegate.getJob(jobId);
	}

	@Override
	public CompletableFuture<List<Job>> getJobs() {
		return delegate.getJobs();
	}

	@Override
	public CompletableFuture<Void> deleteJob(final String jobId) {
		return delegate.deleteJob(jobId);
	}

	@Override
	public CompletableFuture<Void> cancelJob(final String jobId) {
		return delegate.cancelJob(jobId);
	}

	@Override
	public CompletableFuture<List<AvailableConversion>> getAvailableConversions() {
		return delegate.getAvailableConversions();
	}

	@Override
	public CompletableFuture<List<AvailableNode>> getAvailableNodes() {
		return delegate.getAvailableNodes();
	}

	/**
	 * This overload takes a model object instead of an ID. It is passed through as it is rather
	 * than reduced to the ID-based variant, so the delegate decides how the ID is taken from it.
	 */
	@Override
	public CompletableFuture<ConversionFile> getFile(final ConversionFile file) {
		return delegate.getFile(file);
	}

	@Override
	public CompletableFuture<Void> deleteFile(final ConversionFile file) {
		return delegate.deleteFile(file);
	}

	@Override
	public CompletableFuture<Path> downloadAsFile(final String fileId, final Path file) {
		return delegate.downloadAsFile(fileId, file);
	}

	@Override
	public CompletableFuture<File> downloadAsFile(final String fileId, final File file) {
		return delegate.downloadAsFile(fileId, file);
	}

	@Override
	public CompletableFuture<Path> downloadAsTempFile(final String fileId) {
		return delegate.downloadAsTempFile(fileId);
	}

	@Override
	public CompletableFuture<Path> downloadAsTempFile(final String fileId, final Path dir) {
		return delegate.downloadAsTempFile(fileId, dir);
	}

	@Override
	public CompletableFuture<byte[]> downloadAsByteArray(final String fileId) {
		return delegate.downloadAsByteArray(fileId);
	}

	@Override
	public CompletableFuture<Job> getJob(final Job job) {
		return delegate.getJob(job);
	}

	@Override
	public CompletableFuture<Void> deleteJob(final Job job) {
		return delegate.deleteJob(job);
	}

	/**
	 * Waits for job completion in whatever way the delegate implements it. This wrapper adds no
	 * polling or timeout of its own.
	 */
	@Override
	public CompletableFuture<Job> getJobDone(final Job job) {
		return delegate.getJobDone(job);
	}

	@Override
	public CompletableFuture<Job> getJobDone(final String jobId) {
		return delegate.getJobDone(jobId);
	}

    @Override
    public CompletableFuture<List<MediaTypeInfo>> getMediaTypes() {
        return delegate.getMediaTypes();
    }

    @Override
    public CompletableFuture<FileExtensionInfos> getFileExtensions() {
        return delegate.getFileExtensions();
    }

    @Override
    public CompletableFuture<MediaTypeInfo> getMediaTypeForFilename(final String filename) {
        return delegate.getMediaTypeForFilename(filename);
    }

	@Override
	public void close() {
		// Closing the wrapper closes the delegate, so the wrapper owns the delegate's lifetime.
		// Neither object should be used after this call.
		delegate.close();
	}
}
