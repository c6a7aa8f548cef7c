/*
 * Holds one stored file: its ids, node ids, media type, size and two timestamps, all taken from
 * ConversionFileBuilder in the constructor. Validation runs only after every field is assigned, so
 * it checks the final values, and construction either ends with a checked object or throws.
 */
package de.jallavia.qetcher.client.model.v1.impl;

import de.jallavia.micro.lists.Lists;
import de.jallavia.qetcher.client.model.v1.ConversionFile;
import de.jallavia.qetcher.client.model.v1.MediaType;
import de.jallavia.qetcher.client.model.v1.ModelValidationException;
import de.jallavia.qetcher.client.model.v1.builder.ConversionFileBuilder;

import java.math.BigInteger;
import java.time.Instant;
import java.util.List;
import java.util.Objects;

public class ConversionFileImpl implements ConversionFile {
	private final String fileId;
	private final String tenantId;
	private final List<String> nodeIds;
	private final MediaType mediaType;
	private final BigInteger size;
	private final Instant created;
	private final Instant updated;

	/**
	 * As in JobImpl, a missing update time defaults to the construction time, and any failed check
	 * surfaces as ModelValidationException for ConversionFile.class.
	 */
	public ConversionFileImpl(final ConversionFileBuilder builder) {
		this.fileId = builder.getFileId();
		this.tenantId = builder.getTenantId();
		this.nodeIds = Lists.newImmutableList(builder.getNodeIds());
		this.mediaType = builder.getMediaType();
		this.size = builder.getSize();
		this.created = builder.getCreated();
		// Only null selects the default, so getUpdated never returns null, while created has no
		// default and must come from the builder.
		if (builder.getUpdated() == null) {
			this.updated = Instant.now();
		} else {
			this.updated = builder.getUpdated();
		}
		// Catching Exception covers both the NullPointerException from requireNonNull and the
		// IllegalArgumentException for a negative size; either is handed to the
		// ModelValidationException.
		try {
			validate();
		} catch (final Exception e) {
			throw new ModelValidationException(ConversionFile.class, e);
		}
	}

	/**
	 * nodeIds may be empty; the size must not be negative.
	 */
	private void validate() {
		Objects.requireNonNull(fileId);
		Objects.requireNonNull(tenantId);
		Objects.requireNonNull(mediaType);
		Objects.requireNonNull(size);
		// signum is -1 only for negative values, so a size of zero passes; for example
		// BigInteger.valueOf(-1) throws, BigInteger.ZERO does not.
		if (size.signum() < 0) {
			throw new IllegalArgumentException("Negative file size");
		}
		// updated is not checked here because the constructor has already replaced a null with the
		// current time.
		Objects.requireNonNull(created);
	}

	@Override
	public String getFileId() {
		return fileId;
	}

	@Override
	public String getTenantId() {
		return tenantId;
	}

	@Override
	public List<String> getNodeIds() {
		return nodeIds;
	}

	@Override
	public MediaType getMediaType() {
		return mediaType;
	}

	@Override
	public BigInteger getSize() {
		return size;
	}

	@Override
	public Instant getCreated() {
		return created;
	}

	@Override
	public Instant getUpdated() {
		return updated;
	}

	@Override
	public String toString() {
		// Shows only the id, media type and size; tenant, node ids and timestamps are left out.
		return "ConversionFileImpl{fileId='" + fileId + "', mediaType=" + mediaType + ", size=" + size + '}';
	}
}
