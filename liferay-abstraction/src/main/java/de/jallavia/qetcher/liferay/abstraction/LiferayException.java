/*
 * Checked exception thrown by the ImageTool methods; each constructor passes its message and cause
 * unchanged to the matching Exception constructor.
 */
package de.jallavia.qetcher.liferay.abstraction;

public class LiferayException extends Exception {
	private static final long serialVersionUID = 1L;

	public LiferayException() {
		super();
	}

	public LiferayException(String message, Throwable cause) {
		super(message, cause);
	}

	public LiferayException(String message) {
		super(message);
	}

	public LiferayException(Throwable cause) {
		super(cause);
	}
}
