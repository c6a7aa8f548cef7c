/*
 * On activation, creates a ScrServiceOverride for DocumentConversion keyed on the property
 * qetcher=true, which the Qetcher components register with, and closes it on deactivation.
 */
package de.jallavia.qetcher.liferay.client.impl.liferay71;

import com.liferay.document.library.kernel.document.conversion.DocumentConversion;

import de.jallavia.qetcher.liferay.client.impl.liferay71.scr.ScrServiceOverride;

import org.osgi.framework.BundleContext;
import org.osgi.service.component.annotations.Activate;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Deactivate;

@Component(
		immediate = true
)
public class QetcherDocumentConversionServiceOverride {
	private ScrServiceOverride<DocumentConversion> serviceOverride;

	@Activate
	public synchronized void activate(final BundleContext bundleContext) {
		serviceOverride = new ScrServiceOverride<>(bundleContext, DocumentConversion.class, "qetcher", "true");
	}

	@Deactivate
	public synchronized void deactivate() {
		final ScrServiceOverride<DocumentConversion> override;
		synchronized (this) {
			// The field is cleared before close so the closed override is no longer referenced by
			// the component.
			override = serviceOverride;
			serviceOverride = null;
		}
		override.close();
	}
}
