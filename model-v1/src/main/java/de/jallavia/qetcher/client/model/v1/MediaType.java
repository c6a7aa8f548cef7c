package de.jallavia.qetcher.client.model.v1;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

import java.io.Serializable;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

/**
 * An immutable media type such as "image/png; resolution=150". Type and subtype are lower-cased;
 * parameters keep their order. Two media types are equal when type, subtype and parameters are.
 * In JSON it is the string form.
 */
public final class MediaType implements Serializable {
	private static final long serialVersionUID = 1L;

	private static final String WILDCARD = "*";

	private final String type;
	private final String subtype;
	private final Map<String, String> parameters;

	public MediaType(final String type, final String subtype) {
		this(type, subtype, Collections.emptyMap());
	}

	private MediaType(final String type, final String subtype, final Map<String, String> parameters) {
		this.type = requireToken(type).toLowerCase(Locale.ROOT);
		this.subtype = requireToken(subtype).toLowerCase(Locale.ROOT);
		this.parameters = parameters;
	}

	/**
	 * Parses "type/subtype" followed by any number of "; name=value" parameters; quoted values lose
	 * their quotes. Anything else throws IllegalArgumentException.
	 */
	@JsonCreator
	public static MediaType valueOf(final String mediaType) {
		Objects.requireNonNull(mediaType);
		final String[] parts = mediaType.split(";");
		final int slash = parts[0].indexOf('/');
		if (slash < 0) {
			throw new IllegalArgumentException("Not a media type: " + mediaType);
		}
		MediaType result = new MediaType(parts[0].substring(0, slash), parts[0].substring(slash + 1));
		for (int i = 1; i < parts.length; i++) {
			final int eq = parts[i].indexOf('=');
			if (eq < 0) {
				throw new IllegalArgumentException("Illegal parameter in media type: " + mediaType);
			}
			String value = parts[i].substring(eq + 1).trim();
			if (value.length() > 1 && value.startsWith("\"") && value.endsWith("\"")) {
				value = value.substring(1, value.length() - 1);
			}
			result = result.withParameter(parts[i].substring(0, eq), value);
		}
		return result;
	}

	private static String requireToken(final String s) {
		if (s == null || s.trim().isEmpty()) {
			throw new IllegalArgumentException("Empty media type part");
		}
		return s.trim();
	}

	public String getType() {
		return type;
	}

	public String getSubtype() {
		return subtype;
	}

	public Map<String, String> getParameters() {
		return parameters;
	}

	/**
	 * Type and subtype without parameters, e.g. "image/png".
	 */
	public String getFullType() {
		return type + "/" + subtype;
	}

	/**
	 * Returns a copy with the parameter added, or replaced when the name is already there.
	 */
	public MediaType withParameter(final String name, final String value) {
		final Map<String, String> newParameters = new LinkedHashMap<>(parameters);
		newParameters.put(requireToken(name), Objects.requireNonNull(value));
		return new MediaType(type, subtype, Collections.unmodifiableMap(newParameters));
	}

	public boolean isWildcardType() {
		return WILDCARD.equals(type);
	}

	public boolean isWildcardSubtype() {
		return WILDCARD.equals(subtype);
	}

	/**
	 * Parameters are ignored. A wildcard type matches every type; a wildcard subtype matches every
	 * subtype of the same type, e.g. "audio/*" is compatible with "audio/mpeg".
	 */
	public boolean isCompatible(final MediaType other) {
		if (other == null) {
			return false;
		}
		if (isWildcardType() || other.isWildcardType()) {
			return true;
		}
		return type.equals(other.type)
				&& (isWildcardSubtype() || other.isWildcardSubtype() || subtype.equals(other.subtype));
	}

	@Override
	public boolean equals(final Object obj) {
		if (this == obj) {
			return true;
		}
		if (!(obj instanceof MediaType)) {
			return false;
		}
		final MediaType other = (MediaType) obj;
		return type.equals(other.type) && subtype.equals(other.subtype) && parameters.equals(other.parameters);
	}

	@Override
	public int hashCode() {
		return Objects.hash(type, subtype, parameters);
	}

	/**
	 * The full type followed by the parameters, e.g. "image/png; resolution=150".
	 */
	@JsonValue
	@Override
	public String toString() {
		final StringBuilder sb = new StringBuilder(getFullType());
		for (final Map.Entry<String, String> e : parameters.entrySet()) {
			sb.append("; ").append(e.getKey()).append('=').append(e.getValue());
		}
		return sb.toString();
	}
}
