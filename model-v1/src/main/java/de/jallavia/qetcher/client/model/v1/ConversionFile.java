package de.jallavia.qetcher.client.model.v1;

import java.math.BigInteger;
import java.time.Instant;
import java.util.List;

/**
 * A file held by the service, with its media type, its size in bytes and the nodes that store it.
 */
public interface ConversionFile {
	String getFileId();
	String getTenantId();
	List<String> getNodeIds();
	MediaType getMediaType();
	BigInteger getSize();
	Instant getCreated();
	Instant getUpdated();
}
