package de.jallavia.qetch.client.common;

/**
 * Helpers for cause chains.
 */
public final class Throwables {
	private Throwables() {
	}

	/**
	 * The throwable itself or the first of its causes that is an instance of the type, or null when
	 * there is none.
	 */
	public static <T extends Throwable> T firstCause(final Throwable throwable, final Class<T> type) {
		for (Throwable t = throwable; t != null; t = t.getCause()) {
			if (type.isInstance(t)) {
				return type.cast(t);
			}
		}
		return null;
	}
}
