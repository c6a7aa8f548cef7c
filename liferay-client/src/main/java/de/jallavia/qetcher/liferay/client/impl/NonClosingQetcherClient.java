/*
 * Shields a shared client from callers' close calls; only reallyClose reaches the wrapper's
 * inherited close.
 */
package de.jallavia.qetcher.liferay.client.impl;

import de.jallavia.qetcher.client.QetcherClient;

public class NonClosingQetcherClient extends QetcherClientWrapper {
	public NonClosingQetcherClient(QetcherClient delegate) {
		super(delegate);
	}

	@Override
	public void close() {
		// ignore
	}

	public void reallyClose() {
		super.close();
	}
}
