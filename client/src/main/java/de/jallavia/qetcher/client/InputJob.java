package de.jallavia.qetcher.client;

import de.jallavia.qetcher.client.model.v1.ConversionFile;
import de.jallavia.qetcher.client.model.v1.MediaType;

import java.time.Duration;
import java.util.Objects;

/**
 * A job to create: one input file, either still to upload or already uploaded, converted to the
 * target media type.
 */
public final class InputJob {
	private final InputConversionFile inputFile;
	private final ConversionFile uploadedFile;
	private final MediaType fromMediaType;
	private final MediaType toMediaType;
	private final String referrer;
	private final Duration cancelTimeout;
	private final Duration deleteTimeout;

	private InputJob(final Builder builder) {
		if ((builder.inputFile == null) == (builder.uploadedFile == null)) {
			throw new IllegalArgumentException("Exactly one input file is required");
		}
		this.inputFile = builder.inputFile;
		this.uploadedFile = builder.uploadedFile;
		this.toMediaType = Objects.requireNonNull(builder.toMediaType, "toMediaType");
		this.referrer = builder.referrer;
		this.cancelTimeout = builder.cancelTimeout;
		this.deleteTimeout = builder.deleteTimeout;
		// Without an explicit source media type the input file's own one is used.
		if (builder.fromMediaType != null) {
			this.fromMediaType = builder.fromMediaType;
		} else if (inputFile != null) {
			this.fromMediaType = inputFile.getMediaType();
		} else {
			this.fromMediaType = uploadedFile.getMediaType();
		}
	}

	/**
	 * The file still to upload, or null when the job uses an uploaded file.
	 */
	public InputConversionFile getInputFile() {
		return inputFile;
	}

	/**
	 * The uploaded file, or null when the job's file is still to upload.
	 */
	public ConversionFile getUploadedFile() {
		return uploadedFile;
	}

	public MediaType getFromMediaType() {
		return fromMediaType;
	}

	public MediaType getToMediaType() {
		return toMediaType;
	}

	public String getReferrer() {
		return referrer;
	}

	public Duration getCancelTimeout() {
		return cancelTimeout;
	}

	public Duration getDeleteTimeout() {
		return deleteTimeout;
	}

	public static final class Builder {
		private InputConversionFile inputFile;
		private ConversionFile uploadedFile;
		private MediaType fromMediaType;
		private MediaType toMediaType;
		private String referrer;
		private Duration cancelTimeout;
		private Duration deleteTimeout;

		public Builder fromFile(final InputConversionFile inputFile) {
			this.inputFile = inputFile;
			this.uploadedFile = null;
			return this;
		}

		public Builder fromFile(final ConversionFile uploadedFile) {
			this.uploadedFile = uploadedFile;
			this.inputFile = null;
			return this;
		}

		public Builder fromMediaType(final MediaType fromMediaType) {
			this.fromMediaType = fromMediaType;
			return this;
		}

		public Builder toMediaType(final MediaType toMediaType) {
			this.toMediaType = toMediaType;
			return this;
		}

		public Builder referrer(final String referrer) {
			this.referrer = referrer;
			return this;
		}

		public Builder cancelTimeout(final Duration cancelTimeout) {
			this.cancelTimeout = cancelTimeout;
			return this;
		}

		public Builder deleteTimeout(final Duration deleteTimeout) {
			this.deleteTimeout = deleteTimeout;
			return this;
		}

		/**
		 * One input file and the target media type are required.
		 */
		public InputJob build() {
			return new InputJob(this);
		}
	}
}
