// Plays the part of Liferay 7.1's OSGi runtime, which cannot run here, for the DocumentConversion
// override: Apache Felix with Felix SCR, embedded, sharing DocumentConversion and the DS API with
// the host's class path through the system bundle. The bundle with a component using
// DocumentConversion stands in for the portal's bundles that use it.
package de.jallavia.qetcher.stub.liferay;

import com.liferay.document.library.kernel.document.conversion.DocumentConversion;
import com.liferay.portal.kernel.util.PropsUtil;

import de.jallavia.qetcher.liferay.client.impl.liferay71.QetcherDocumentConversionServiceOverride;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.JarURLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.felix.framework.FrameworkFactory;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.ServiceRegistration;
import org.osgi.framework.hooks.service.FindHook;
import org.osgi.framework.launch.Framework;

/**
 * A framework started in a temporary storage folder, with SCR from the class path. Counts the
 * override's applies: each one looks up all DocumentConversion services (a find without filter).
 */
public final class OsgiFramework implements AutoCloseable {
	public static final String COMPONENT_NAME = "de.jallavia.qetcher.stub.liferay.DocumentConversionUser";
	public static final String REFERENCE_NAME = "DocumentConversion";

	private final Path storage;
	private final Framework framework;
	public final AtomicInteger applies = new AtomicInteger();

	public OsgiFramework() throws Exception {
		storage = Files.createTempDirectory("osgi-framework");
		final Map<String, String> config = new HashMap<>();
		config.put(Constants.FRAMEWORK_STORAGE, storage.toString());
		config.put(Constants.FRAMEWORK_SYSTEMPACKAGES_EXTRA, String.join(",",
				"com.liferay.document.library.kernel.document.conversion;version=1.0.0",
				"org.osgi.service.component;version=1.3.0",
				"org.osgi.service.component.runtime;version=1.3.0",
				"org.osgi.service.component.runtime.dto;version=1.3.0",
				"org.osgi.util.promise;version=1.0.0",
				"org.osgi.util.function;version=1.0.0"));
		framework = new FrameworkFactory().newFramework(config);
		framework.start();
		getBundleContext().registerService(FindHook.class, (context, name, filter, allServices, references) -> {
			if (context.getBundle().getBundleId() == 0 && DocumentConversion.class.getName().equals(name) && filter == null) {
				System.out.println("Override applies (" + applies.incrementAndGet() + ")");
			}
		}, null);
		final JarURLConnection scr = (JarURLConnection) getClass().getClassLoader()
				.getResource("org/apache/felix/scr/impl/Activator.class").openConnection();
		getBundleContext().installBundle(scr.getJarFileURL().toString()).start();
	}

	public BundleContext getBundleContext() {
		return framework.getBundleContext();
	}

	/**
	 * Registers a DocumentConversion from the host side, not to be called; Qetcher's carries
	 * qetcher=true and ranking 1000 as QetcherDocumentConversionImpl does.
	 */
	public ServiceRegistration<DocumentConversion> registerDocumentConversion(final boolean qetchers) {
		final String name = qetchers ? "Qetcher's document conversion" : "Liferay's document conversion";
		final Hashtable<String, Object> properties = new Hashtable<>();
		if (qetchers) {
			properties.put("qetcher", Boolean.TRUE);
			properties.put(Constants.SERVICE_RANKING, 1000);
		}
		System.out.println("Registered " + name + " " + properties);
		return getBundleContext().registerService(DocumentConversion.class, Proxies.of(DocumentConversion.class, name).build(), properties);
	}

	/**
	 * Installs and starts a bundle built here whose immediate component references
	 * DocumentConversion without a target; returns once the reference is bound to the given
	 * service (or after 10 s).
	 */
	public void installComponentBundle(final ServiceReference<DocumentConversion> expectedService) throws Exception {
		final Manifest manifest = new Manifest();
		final Attributes attributes = manifest.getMainAttributes();
		attributes.put(Attributes.Name.MANIFEST_VERSION, "1.0");
		attributes.putValue(Constants.BUNDLE_MANIFESTVERSION, "2");
		attributes.putValue(Constants.BUNDLE_SYMBOLICNAME, COMPONENT_NAME);
		attributes.putValue(Constants.IMPORT_PACKAGE, DocumentConversion.class.getPackage().getName());
		attributes.putValue("Service-Component", "OSGI-INF/component.xml");
		final String componentClass = DocumentConversionUser.class.getName().replace('.', '/') + ".class";
		final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (JarOutputStream jar = new JarOutputStream(bytes, manifest);
				InputStream in = getClass().getClassLoader().getResourceAsStream(componentClass)) {
			jar.putNextEntry(new JarEntry("OSGI-INF/component.xml"));
			jar.write(("<scr:component xmlns:scr=\"http://www.osgi.org/xmlns/scr/v1.3.0\" name=\"" + COMPONENT_NAME + "\" immediate=\"true\">"
					+ "<implementation class=\"" + DocumentConversionUser.class.getName() + "\"/>"
					+ "<reference name=\"" + REFERENCE_NAME + "\" interface=\"" + DocumentConversion.class.getName() + "\" bind=\"setDocumentConversion\"/>"
					+ "</scr:component>").getBytes(StandardCharsets.UTF_8));
			jar.putNextEntry(new JarEntry(componentClass));
			IOUtils.copy(in, jar);
		}
		getBundleContext().installBundle(COMPONENT_NAME, new ByteArrayInputStream(bytes.toByteArray())).start();
		for (int i = 0; i < 100 && expectedService.getUsingBundles() == null; i++) {
			Thread.sleep(100);
		}
	}

	/**
	 * The component class of the bundle built above, copied from the class path into it.
	 */
	public static final class DocumentConversionUser {
		public void setDocumentConversion(final DocumentConversion documentConversion) {
			System.out.println(COMPONENT_NAME + " bound to " + documentConversion);
		}
	}

	@Override
	public void close() throws Exception {
		framework.stop();
		framework.waitForStop(10000);
		FileUtils.deleteDirectory(storage.toFile());
	}

	/**
	 * The managed config file of the component, under liferay.home/osgi/configs.
	 */
	public static Path configFile() {
		return Paths.get(PropsUtil.get("liferay.home"), "osgi", "configs", COMPONENT_NAME + ".cfg");
	}

	/**
	 * Waits up to 10 s for the file.
	 */
	public static boolean waitFor(final Path file) throws InterruptedException {
		for (int i = 0; i < 100 && !Files.exists(file); i++) {
			Thread.sleep(100);
		}
		return Files.exists(file);
	}

	/**
	 * override: Liferay's DocumentConversion is used by a component when Qetcher's (qetcher=true,
	 * ranking 1000) arrives; the override, activated as SCR would with the system bundle's context,
	 * retargets the component's reference in a managed config file; after Qetcher's goes away it
	 * applies no more (watched for one period and a bit), and its deactivation deletes the file.
	 */
	static void override(final LiferayHostExample example, final List<String> args) throws Exception {
		example.host();
		final Path configFile = configFile();
		Files.createDirectories(configFile.getParent());
		try (OsgiFramework osgi = new OsgiFramework()) {
			osgi.installComponentBundle(osgi.registerDocumentConversion(false).getReference());
			final ServiceRegistration<DocumentConversion> qetchers = osgi.registerDocumentConversion(true);

			final QetcherDocumentConversionServiceOverride override = new QetcherDocumentConversionServiceOverride();
			override.activate(osgi.getBundleContext());
			if (waitFor(configFile)) {
				System.out.println("Managed config file " + configFile + ":");
				System.out.print(new String(Files.readAllBytes(configFile), StandardCharsets.ISO_8859_1));
			} else {
				System.out.println("No managed config file " + configFile);
			}

			qetchers.unregister();
			final int applies = osgi.applies.get();
			System.out.println("Unregistered Qetcher's document conversion; watching the override for 35 s (it applies every 30 s)");
			TimeUnit.SECONDS.sleep(35);
			System.out.println("Applies in those 35 s: " + (osgi.applies.get() - applies));

			override.deactivate();
			System.out.println("After deactivation " + configFile + (Files.exists(configFile) ? " still exists" : " is gone"));
		}
	}
}
