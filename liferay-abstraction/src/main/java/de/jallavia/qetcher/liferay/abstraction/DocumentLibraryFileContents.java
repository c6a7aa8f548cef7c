package de.jallavia.qetcher.liferay.abstraction;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;

/**
 * Contents of a document library file or portal image; closing it closes the stream.
 */
public class DocumentLibraryFileContents implements Closeable {
	private final String fileName;
	private final InputStream contents;
	private final long contentLength;
	private final String contentType;

	/**
	 * The file name and the content type may be null.
	 */
	public DocumentLibraryFileContents(String fileName, InputStream contents, long contentLength, String contentType) {
		this.fileName = fileName;
		this.contents = contents;
		this.contentLength = contentLength;
		this.contentType = contentType;
	}

	public String getFileName() {
		return fileName;
	}

	public InputStream getContents() {
		return contents;
	}

	public long getContentLength() {
		return contentLength;
	}

	public String getContentType() {
		return contentType;
	}

	@Override
	public void close() throws IOException {
		contents.close();
	}
}
