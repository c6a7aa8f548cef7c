/*
 * Stands in for a Qetcher client that could not be built. Every call except close returns the same
 * future, already completed exceptionally with one runtime exception. Callers therefore see the
 * failure reason when they join or get the result, instead of meeting a null client. The message
 * given to the constructor is the one callers later read from the wrapped exception.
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

public class DefunctQetcherClient implements QetcherClient {
	/**
	 * Gives failures that are built from only a message a type of their own. It carries nothing
	 * but that message.
	 */
	private static class DefunctQetcherClientException extends RuntimeException {
		private static final long serialVersionUID = 1L;

		public DefunctQetcherClientException(String msg) {
			super(msg);
		}
	}

	/**
	 * Shared by all calls and completed once in the constructor, so it never holds a value. That
	 * is why the unchecked cast to each method's result type cannot yield a wrongly typed result.
	 * Joining it throws a CompletionException, and get throws an ExecutionException, each wrapping
	 * the stored exception.
	 */
	private final CompletableFuture<?> exceptionFuture = new CompletableFuture<>();

	/**
	 * Wraps the message in the private exception type and delegates to the other constructor.
	 */
	public DefunctQetcherClient(String exceptionMessage) {
		this(new DefunctQetcherClientException(exceptionMessage));
	}

	/**
	 * Completes the shared future before any method can hand it out, so even the first caller gets
	 * a future that has already failed rather than one it must wait on.
	 */
	public DefunctQetcherClient(RuntimeException exception) {
		exceptionFuture.completeExceptionally(exception);
	}

	@Override
	public CompletableFuture<ConversionFile> uploadFile(InputConversionFile file) {
		return (CompletableFuture<ConversionFile>) exceptionFuture;
	}

	@Override
	public CompletableFuture<ConversionFile> getFile(String fileId) {
		return (CompletableFuture<ConversionFile>) exceptionFuture;
	}

	@Override
	public CompletableFuture<List<ConversionFile>> getFiles() {
		return (CompletableFuture<List<ConversionFile>>) exceptionFuture;
	}

	@Override
	public CompletableFuture<Void> deleteFile(String fileId) {
		return (CompletableFuture<Void>) exceptionFuture;
	}

	@Override
	public CompletableFuture<Job> createJob(InputJob job) {
		return (CompletableFuture<Job>) exceptionFuture;
	}

	@Override
	public CompletableFuture<Job> getJob(String jobId) {
		return (CompletableFuture<Job>) exceptionFuture;
	}

	@Override
	public CompletableFuture<List<Job>> getJobs() {
		return (CompletableFuture<List<Job>>) exceptionFuture;
	}

	@Override
	public CompletableFuture<Void> deleteJob(String jobId) {
		return (CompletableFuture<Void>) exceptionFuture;
	}

	@Override
	public CompletableFuture<Void> cancelJob(String jobId) {
		return (CompletableFuture<Void>) exceptionFuture;
	}

	@Override
	public CompletableFuture<List<AvailableConversion>> getAvailableConversions() {
		return (CompletableFuture<List<AvailableConversion>>) exceptionFuture;
	}

	@Override
	public CompletableFuture<List<AvailableNode>> getAvailableNodes() {
		return (CompletableFuture<List<AvailableNode>>) exceptionFuture;
	}

	@Override
	public CompletableFuture<ConversionFile> getFile(ConversionFile conversionFile) {
		return (CompletableFuture<ConversionFile>) exceptionFuture;
	}

	@Override
	public CompletableFuture<Void> deleteFile(ConversionFile conversionFile) {
		return (CompletableFuture<Void>) exceptionFuture;
	}

	/**
	 * The overloads taking options, files, temporary directories or whole model objects behave the
	 * same way: their arguments are ignored and nothing is read or written.
	 */
	@Override
	public CompletableFuture<Path> downloadAsFile(String fileId, Path targetFile, OpenOption... options) {
		return (CompletableFuture<Path>) exceptionFuture;
	}

	@Override
	public CompletableFuture<Path> downloadAsFile(String fileId, Path targetFile) {
		return (CompletableFuture<Path>) exceptionFuture;
	}

	@Override
	public CompletableFuture<File> downloadAsFile(String fileId, File targetFile) {
		return (CompletableFuture<File>) exceptionFuture;
	}

	@Override
	public CompletableFuture<Path> downloadAsTempFile(String fileId) {
		return (CompletableFuture<Path>) exceptionFuture;
	}

	@Override
	public CompletableFuture<Path> downloadAsTempFile(String fileId, Path tmpDir) {
		return (CompletableFuture<Path>) exceptionFuture;
	}

	@Override
	public CompletableFuture<byte[]> downloadAsByteArray(String fileId) {
		return (CompletableFuture<byte[]>) exceptionFuture;
	}

	@Override
	public CompletableFuture<Job> getJob(Job job) {
		return (CompletableFuture<Job>) exceptionFuture;
	}

	@Override
	public CompletableFuture<Void> deleteJob(Job job) {
		return (CompletableFuture<Void>) exceptionFuture;
	}

	/**
	 * Waiting for a job to finish also fails at once rather than blocking, because the returned
	 * future is already complete.
	 */
	@Override
	public CompletableFuture<Job> getJobDone(Job job) {
		return (CompletableFuture<Job>) exceptionFuture;
	}

	@Override
	public CompletableFuture<Job> getJobDone(String jobId) {
		return (CompletableFuture<Job>) exceptionFuture;
	}

	@Override
	public CompletableFuture<List<MediaTypeInfo>> getMediaTypes() {
		return (CompletableFuture<List<MediaTypeInfo>>) exceptionFuture;
	}

	@Override
	public CompletableFuture<FileExtensionInfos> getFileExtensions() {
		return (CompletableFuture<FileExtensionInfos>) exceptionFuture;
	}

	@Override
	public CompletableFuture<MediaTypeInfo> getMediaTypeForFilename(String filename) {
		return (CompletableFuture<MediaTypeInfo>) exceptionFuture;
	}

	/**
	 * After close, calls keep returning the same failed future.
	 */
	@Override
	public void close() {
		// nothing needed to close a defunct client
	}
}
