package de.jallavia.qetcher.client;

import de.jallavia.qetcher.client.httpclient.BodyProvider;
import de.jallavia.qetcher.client.model.v1.MediaType;

import java.time.Duration;
import java.util.Objects;

/**
 * A file to upload: its body, its media type and, optionally, how long the service keeps it.
 */
public final class InputConversionFile {
	private final BodyProvider bodyProvider;
	private final MediaType mediaType;
	private final Duration deleteTimeout;

	private InputConversionFile(final Builder builder) {
		this.bodyProvider = Objects.requireNonNull(builder.bodyProvider, "bodyProvider");
		this.mediaType = Objects.requireNonNull(builder.mediaType, "mediaType");
		this.deleteTimeout = builder.deleteTimeout;
	}

	public BodyProvider getBodyProvider() {
		return bodyProvider;
	}

	public MediaType getMediaType() {
		return mediaType;
	}

	/**
	 * May be null: the service's default applies.
	 */
	public Duration getDeleteTimeout() {
		return deleteTimeout;
	}

	public static final class Builder {
		private BodyProvider bodyProvider;
		private MediaType mediaType;
		private Duration deleteTimeout;

		public Builder bodyProvider(final BodyProvider bodyProvider) {
			this.bodyProvider = bodyProvider;
			return this;
		}

		public Builder mediaType(final MediaType mediaType) {
			this.mediaType = mediaType;
			return this;
		}

		public Builder deleteTimeout(final Duration deleteTimeout) {
			this.deleteTimeout = deleteTimeout;
			return this;
		}

		/**
		 * Body provider and media type are required.
		 */
		public InputConversionFile build() {
			return new InputConversionFile(this);
		}
	}
}
