// Stands in for the Liferay 7.1 host, which cannot run here: installs the stand-ins into Liferay's
// own *Util classes, and stands in itself for the portal's web server, the current request (the
// ServiceContext of ServiceContextThreadLocal with its HttpServletRequest, and the company of
// CompanyThreadLocal) and the URL utilities (the Http behind HttpUtil).
package de.jallavia.qetcher.stub.liferay;

import com.liferay.document.library.kernel.exception.NoSuchFileEntryException;
import com.liferay.document.library.kernel.service.DLAppLocalService;
import com.liferay.document.library.kernel.service.DLAppLocalServiceUtil;
import com.liferay.document.library.kernel.service.DLAppService;
import com.liferay.document.library.kernel.store.DLStore;
import com.liferay.document.library.kernel.util.DLProcessor;
import com.liferay.document.library.kernel.util.DLProcessorRegistry;
import com.liferay.document.library.kernel.util.DLUtil;
import com.liferay.portal.kernel.bean.BeanLocator;
import com.liferay.portal.kernel.bean.PortalBeanLocatorUtil;
import com.liferay.portal.kernel.cache.MultiVMPool;
import com.liferay.portal.kernel.image.ImageToolUtil;
import com.liferay.portal.kernel.repository.model.FileEntry;
import com.liferay.portal.kernel.security.auth.CompanyThreadLocal;
import com.liferay.portal.kernel.service.CompanyLocalService;
import com.liferay.portal.kernel.service.ImageLocalService;
import com.liferay.portal.kernel.service.ImageLocalServiceUtil;
import com.liferay.portal.kernel.service.ServiceContext;
import com.liferay.portal.kernel.service.ServiceContextThreadLocal;
import com.liferay.portal.kernel.util.FileUtil;
import com.liferay.portal.kernel.util.Http;
import com.liferay.portal.kernel.util.HttpUtil;
import com.liferay.portal.kernel.util.MimeTypes;
import com.liferay.portal.kernel.util.MimeTypesUtil;
import com.liferay.portal.kernel.util.PrefsPropsUtil;
import com.liferay.portal.kernel.util.PropsUtil;
import com.liferay.registry.BasicRegistryImpl;
import com.liferay.registry.Registry;
import com.liferay.registry.RegistryUtil;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The host of one JVM: the *ServiceUtil classes keep the service they located first, so the
 * stand-ins are installed once, by the first start, and later starts fail. The portal properties
 * are the ones given; the document store keeps its files under dl.store.file.system.root.dir and
 * the company's virtual host is company.default.virtual.host.name.
 */
public final class LiferayHost implements AutoCloseable {
	public static final long COMPANY_ID = 1;
	public static final long GROUP_ID = 20;
	public static final long FOLDER_ID = 0;

	private static final Logger LOG = LoggerFactory.getLogger(LiferayHost.class);

	private static boolean started;

	private final Properties properties;
	private final MimeTypes mimeTypes = MimeTypesStandIn.mimeTypes();
	private final DocumentStoreStandIn documentStore;
	private HttpServer webServer;

	private LiferayHost(final Properties properties) {
		this.properties = properties;
		this.documentStore = new DocumentStoreStandIn(Paths.get(properties.getProperty("dl.store.file.system.root.dir")));
	}

	public static synchronized LiferayHost start(final Properties properties) {
		if (started) {
			throw new IllegalStateException("The Liferay host of this JVM was started already");
		}
		started = true;
		final LiferayHost host = new LiferayHost(properties);
		host.install();
		return host;
	}

	private void install() {
		PropsUtil.setProps(PropsStandIn.props(properties));
		new PrefsPropsUtil().setPrefsProps(PropsStandIn.prefsProps(properties));
		new FileUtil().setFile(FileStandIn.file());
		new MimeTypesUtil().setMimeTypes(mimeTypes);
		new HttpUtil().setHttp(Proxies.of(Http.class, "URL utilities")
				.on("decodeURL", args -> URLDecoder.decode((String) args[0], "UTF-8"))
				.build());
		new DLUtil().setDL(DocumentLibraryStandIn.dl());
		new ImageToolUtil().setImageTool(ImageStandIn.imageTool());

		final DocumentLibraryStandIn documentLibrary = new DocumentLibraryStandIn(COMPANY_ID);
		final Map<String, Object> beans = new HashMap<>();
		beans.put(DLStore.class.getName(), documentStore.store());
		beans.put(DLAppService.class.getName(), documentLibrary.appService());
		beans.put(DLAppLocalService.class.getName(), documentLibrary.appLocalService());
		beans.put(CompanyLocalService.class.getName(),
				CompanyStandIn.companyLocalService(COMPANY_ID, properties.getProperty("company.default.virtual.host.name")));
		beans.put(ImageLocalService.class.getName(), new ImageStandIn().imageLocalService());
		PortalBeanLocatorUtil.setBeanLocator(Proxies.of(BeanLocator.class, "portal beans")
				.on("getClassLoader", args -> LiferayHost.class.getClassLoader())
				.on("locate", args -> beans.get(args[0]))
				.build());

		// the registry of the service-tracked *Util classes, such as MultiVMPoolUtil,
		// DLProcessorRegistryUtil and DocumentConversionUtil
		final Registry registry = new BasicRegistryImpl();
		RegistryUtil.setRegistry(registry);
		registry.registerService(MultiVMPool.class, PortalCacheStandIn.multiVMPool());
		registry.registerService(DLProcessorRegistry.class, DocumentLibraryStandIn.processorRegistry());
		registry.registerService(DLProcessor.class, DocumentLibraryStandIn.imageProcessor());
	}

	/**
	 * Liferay's own MIME types, the ones MimeTypesUtil hands out.
	 */
	public MimeTypes getMimeTypes() {
		return mimeTypes;
	}

	/**
	 * Adds a file to the document library of the company's group, in its root folder, under its
	 * name: /documents/20/0/name.
	 */
	public FileEntry addDocument(final File file) throws Exception {
		try {
			return DLAppLocalServiceUtil.getFileEntry(GROUP_ID, FOLDER_ID, file.getName());
		} catch (final NoSuchFileEntryException e) {
			return DLAppLocalServiceUtil.addFileEntry(0, GROUP_ID, FOLDER_ID, file.getName(), null, file.getName(), "", "",
					file, ServiceContextThreadLocal.getServiceContext());
		}
	}

	/**
	 * Adds an image file to the portal images under the given id: /image/...?img_id=id.
	 */
	public void addImage(final long imageId, final File file) throws Exception {
		ImageLocalServiceUtil.updateImage(imageId, file);
	}

	/**
	 * The stored files whose name contains the given part, e.g. "/1234/", with their sizes.
	 */
	public List<String> listStoredFiles(final String part) throws IOException {
		return documentStore.list(part);
	}

	/**
	 * Starts the portal's web server for the files of the given folder and makes the current
	 * thread handle a request of the company to it, so that the portal URL is the web server's,
	 * e.g. http://localhost:34567, on the company's virtual host. Returns the portal URL.
	 */
	public String startRequest(final Path webFolder) throws IOException {
		close();
		final String virtualHost = properties.getProperty("company.default.virtual.host.name");
		webServer = HttpServer.create(new InetSocketAddress(virtualHost, 0), 0);
		webServer.createContext("/", exchange -> {
			final Path file = webFolder.resolve(exchange.getRequestURI().getPath().substring(1)).normalize();
			LOG.info("Web server: {} {}", exchange.getRequestMethod(), exchange.getRequestURI());
			if (!file.startsWith(webFolder) || !Files.isRegularFile(file)) {
				exchange.sendResponseHeaders(404, -1);
				exchange.close();
				return;
			}
			final byte[] body = Files.readAllBytes(file);
			exchange.getResponseHeaders().add("Content-Type", mimeTypes.getContentType(file.getFileName().toString()));
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		webServer.start();
		final String portalUrl = "http://" + virtualHost + ":" + webServer.getAddress().getPort();

		CompanyThreadLocal.setCompanyId(COMPANY_ID);
		final ServiceContext serviceContext = new ServiceContext();
		serviceContext.setCompanyId(COMPANY_ID);
		serviceContext.setScopeGroupId(GROUP_ID);
		serviceContext.setRequest(Proxies.of(HttpServletRequest.class, "request to " + portalUrl)
				.on("getCookies", args -> null)
				.build());
		serviceContext.setPortalURL(portalUrl);
		ServiceContextThreadLocal.pushServiceContext(serviceContext);
		return portalUrl;
	}

	/**
	 * Ends the current request and stops the web server; the stand-ins stay installed.
	 */
	@Override
	public void close() {
		if (webServer != null) {
			ServiceContextThreadLocal.popServiceContext();
			webServer.stop(0);
			webServer = null;
		}
	}
}
