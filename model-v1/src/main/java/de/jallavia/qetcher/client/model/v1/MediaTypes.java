/*
 * Shared MediaType constants, each built from type and subtype with no parameters.
 */
package de.jallavia.qetcher.client.model.v1;

/**
 * Media types the clients name directly.
 */
public final class MediaTypes {
	public static final MediaType PDF = new MediaType("application", "pdf");
	public static final MediaType TXT = new MediaType("text", "plain");
	/**
	 * MediaType is immutable, so withParameter on this constant returns a copy and leaves PNG
	 * unchanged.
	 */
	public static final MediaType PNG = new MediaType("image", "png");
	public static final MediaType JSON = new MediaType("application", "json");
	public static final MediaType HTML = new MediaType("text", "html");

	private MediaTypes() {
	}
}
