package de.jallavia.qetcher.stub.liferay;

import static java.util.Collections.singletonMap;
import static org.hamcrest.MatcherAssert.assertThat;
import static org.hamcrest.Matchers.equalTo;
import static org.hamcrest.Matchers.is;

import com.liferay.document.library.kernel.document.conversion.DocumentConversion;
import com.liferay.portal.kernel.util.PropsUtil;

import de.jallavia.qetcher.liferay.client.impl.liferay71.QetcherDocumentConversionServiceOverride;
import de.jallavia.qetcher.liferay.client.impl.liferay71.scr.PropertiesFiles;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;
import java.util.TreeMap;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.osgi.framework.ServiceRegistration;

/**
 * The DocumentConversion override in a real OSGi framework with SCR.
 */
public class DocumentConversionOverrideTest {
	@Rule
	public final TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * A component bound to Liferay's DocumentConversion is retargeted to Qetcher's in a managed
	 * config file; when Qetcher's leaves the override stops, so it starts and applies at once when
	 * Qetcher's comes back, rewriting the file changed meanwhile; deactivation deletes the file. An
	 * apply that fails (no configs folder) leaves the shared timer to the next one.
	 */
	@Test
	public void retargetsWhileQetchersIsRegistered() throws Exception {
		final Properties properties = new Properties();
		properties.setProperty("liferay.home", tmp.getRoot().toString());
		PropsUtil.setProps(PropsStandIn.props(properties));
		final Path configFile = OsgiFramework.configFile();
		Files.createDirectories(configFile.getParent());
		try (OsgiFramework osgi = new OsgiFramework()) {
			osgi.installComponentBundle(osgi.registerDocumentConversion(false).getReference());
			final ServiceRegistration<DocumentConversion> qetchers = osgi.registerDocumentConversion(true);
			final QetcherDocumentConversionServiceOverride override = new QetcherDocumentConversionServiceOverride();
			override.activate(osgi.getBundleContext());
			assertThat(OsgiFramework.waitFor(configFile), is(true));
			assertThat(PropertiesFiles.loadMap(configFile, TreeMap::new),
					equalTo(singletonMap(OsgiFramework.REFERENCE_NAME + ".target", "(qetcher=true)")));
			assertThat(osgi.applies.get(), is(1));

			Files.write(configFile, "other=1\n".getBytes(StandardCharsets.ISO_8859_1));
			qetchers.unregister();
			final ServiceRegistration<DocumentConversion> qetchersAgain = osgi.registerDocumentConversion(true);
			waitForApplies(osgi, 2);

			override.deactivate();
			assertThat(Files.exists(configFile), is(false));

			Files.delete(configFile.getParent());
			override.activate(osgi.getBundleContext());
			waitForApplies(osgi, 3);
			qetchersAgain.unregister();
			osgi.registerDocumentConversion(true);
			waitForApplies(osgi, 4);
			override.deactivate();
		}
	}

	private static void waitForApplies(final OsgiFramework osgi, final int applies) throws InterruptedException {
		for (int i = 0; i < 50 && osgi.applies.get() < applies; i++) {
			Thread.sleep(100);
		}
		assertThat(osgi.applies.get(), is(applies));
	}
}
