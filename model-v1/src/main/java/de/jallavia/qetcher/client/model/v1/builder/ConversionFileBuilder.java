/*
 * Collects the fields of a ConversionFile and hands itself to ConversionFileImpl in build. Node
 * ids are kept as a list, null when empty. The list can be replaced whole through nodeIds or grown
 * one id at a time through withNodeId, which skips ids already present. Calls may come in any
 * order, and each setter overwrites the earlier value.
 */
package de.jallavia.qetcher.client.model.v1.builder;

import de.jallavia.qetcher.client.model.v1.ConversionFile;
import de.jallavia.qetcher.client.model.v1.MediaType;
import de.jallavia.qetcher.client.model.v1.impl.ConversionFileImpl;

import java.math.BigInteger;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;

/**
 * Mutable ConversionFile builder. A null or empty node id list is stored as null.
 */
public class ConversionFileBuilder {
	private String fileId;
	private String tenantId;
	/**
	 * Null stands for no nodes; a non-null list is owned by this builder.
	 */
	private List<String> nodeIds;
	private MediaType mediaType;
	private BigInteger size;
	private Instant created;
	private Instant updated;

	/**
	 * Copies the file but stamps updated with the current time, while created is kept.
	 */
	public static ConversionFileBuilder of(ConversionFile conversionFile) {
		// Node ids go through nodeIds, so an empty list on the source becomes null here.
		return new ConversionFileBuilder()
			.fileId(conversionFile.getFileId())
			.tenantId(conversionFile.getTenantId())
			.nodeIds(conversionFile.getNodeIds())
			.mediaType(conversionFile.getMediaType())
			.size(conversionFile.getSize())
			.created(conversionFile.getCreated())
			.updated(Instant.now());
	}

	public ConversionFileBuilder fileId(String fileId) {
		this.fileId = fileId;
		return this;
	}

	public ConversionFileBuilder tenantId(String tenantId) {
		this.tenantId = tenantId;
		return this;
	}

	/**
	 * A list with duplicates is copied with them, e.g. [n1, n1] stays [n1, n1]; only withNodeId
	 * filters.
	 */
	public ConversionFileBuilder nodeIds(List<String> nodeIds) {
		if (nodeIds == null || nodeIds.isEmpty()) {
			this.nodeIds = null;
		} else {
			// A copy, so later withNodeId calls never change the caller's list.
			this.nodeIds = new ArrayList<>(nodeIds);
		}
		return this;
	}

	public ConversionFileBuilder withNodeId(String nodeId) {
		// Creates the list lazily, also after nodeIds(null) or an empty list cleared it.
		if (nodeIds == null) {
			nodeIds = new ArrayList<>();
		}
		// Keeps ids unique: withNodeId("n1") twice gives [n1], checked by a linear search.
		if (!nodeIds.contains(nodeId)) {
			nodeIds.add(nodeId);
		}
		return this;
	}

	public ConversionFileBuilder mediaType(MediaType mediaType) {
		this.mediaType = mediaType;
		return this;
	}

	public ConversionFileBuilder size(BigInteger size) {
		this.size = size;
		return this;
	}

	public ConversionFileBuilder created(Instant created) {
		this.created = created;
		return this;
	}

	public ConversionFileBuilder updated(Instant updated) {
		this.updated = updated;
		return this;
	}

	/**
	 * The builder itself is passed, so ConversionFileImpl reads the values set so far.
	 */
	public ConversionFile build() {
		return new ConversionFileImpl(this);
	}

	public String getFileId() {
		return fileId;
	}

	public String getTenantId() {
		return tenantId;
	}

	public List<String> getNodeIds() {
		// Returns the builder's own list or null, not a copy.
		return nodeIds;
	}

	public MediaType getMediaType() {
		return mediaType;
	}

	public BigInteger getSize() {
		return size;
	}

	public Instant getCreated() {
		return created;
	}

	public Instant getUpdated() {
		return updated;
	}
}
