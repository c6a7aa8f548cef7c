/*
 * Adapts a Liferay kernel FileVersion to the project's FileVersion interface by holding it and
 * forwarding calls; unwrap returns the held object, which DLToolImpl.getTempFileId relies on.
 */
package de.jallavia.qetcher.liferay.client.impl.abstraction;

import de.jallavia.qetcher.liferay.abstraction.FileVersion;

public class LiferayFileVersionWrapper implements FileVersion {
	private final com.liferay.portal.kernel.repository.model.FileVersion delegate;

	public LiferayFileVersionWrapper(final com.liferay.portal.kernel.repository.model.FileVersion delegate) {
		this.delegate = delegate;
	}

	@Override
	public com.liferay.portal.kernel.repository.model.FileVersion unwrap() {
		return delegate;
	}

	@Override
	public long getCompanyId() {
		return delegate.getCompanyId();
	}
}
