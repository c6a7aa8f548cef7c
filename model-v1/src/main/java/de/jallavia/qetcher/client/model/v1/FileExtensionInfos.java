package de.jallavia.qetcher.client.model.v1;

import java.io.Serializable;
import java.util.List;
import java.util.Optional;

/**
 * The file extensions the service knows. Serializable, as clients keep it in a cache.
 */
public class FileExtensionInfos implements Serializable {
	private static final long serialVersionUID = 1L;

	private List<FileExtensionInfo> entries;

	public FileExtensionInfos(List<FileExtensionInfo> entries) {
		this.entries = entries;
	}

	public FileExtensionInfos() {
	}

	public List<FileExtensionInfo> getEntries() {
		return entries;
	}

	public void setEntries(List<FileExtensionInfo> entries) {
		this.entries = entries;
	}

	/**
	 * The media type of the first entry whose extension matches ignoring case, e.g. "PDF" finds
	 * the entry "pdf". Empty when there is none.
	 */
	public Optional<MediaType> getMediaType(String extension) {
		if (entries == null || extension == null) {
			return Optional.empty();
		}
		return entries.stream()
				.filter(entry -> extension.equalsIgnoreCase(entry.getExtension()))
				.map(FileExtensionInfo::getMediaType)
				.findFirst();
	}
}
