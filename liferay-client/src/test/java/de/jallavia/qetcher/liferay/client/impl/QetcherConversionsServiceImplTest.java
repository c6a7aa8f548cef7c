/*
 * Checks how QetcherConversionsServiceImpl picks target extensions. The Qetcher client is mocked
 * with a fixed list of available conversions, and MIME types map to extensions through a mocked
 * MimeTypes table. The service is activated twice, so the second run shows that a new whitelist
 * replaces the earlier one.
 */
package de.jallavia.qetcher.liferay.client.impl;

import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.liferay.portal.kernel.util.MimeTypes;
import com.liferay.portal.kernel.util.MimeTypesUtil;

import de.jallavia.qetcher.client.QetcherClient;
import de.jallavia.qetcher.client.model.v1.AvailableConversion;
import de.jallavia.qetcher.client.model.v1.MediaType;
import de.jallavia.qetcher.client.model.v1.builder.AvailableConversionBuilder;
import de.jallavia.qetcher.client.model.v1.builder.ConversionBuilder;
import de.jallavia.qetcher.liferay.abstraction.CacheTool;
import de.jallavia.qetcher.liferay.client.QetcherClientService;

import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import org.hamcrest.Matchers;
import org.junit.Assert;
import org.junit.Test;

public class QetcherConversionsServiceImplTest {
	/**
	 * MIME type to extensions with a leading dot, as MimeTypesUtil returns them; jpeg has two.
	 */
	private static final Map<String, String[]> EXTENSIONS = new HashMap<>();

	static {
		EXTENSIONS.put("application/pdf", new String[] { ".pdf" });
		EXTENSIONS.put("image/png", new String[] { ".png" });
		EXTENSIONS.put("image/jpeg", new String[] { ".jpg", ".jpeg" });
		EXTENSIONS.put("text/plain", new String[] { ".txt" });
		EXTENSIONS.put("application/vnd.openxmlformats-officedocument.wordprocessingml.document", new String[] { ".docx" });
	}

	/**
	 * The source extension itself is dropped, single-page sources (jpg) use the single-page
	 * whitelist and others the multipage one, an empty whitelist keeps all, and the result is
	 * sorted.
	 */
	@Test
	public void filtersTargetExtensionsByWhitelistAndSortsThem() {
		// A type missing from EXTENSIONS gets an empty set, not null.
		final MimeTypes mimeTypes = mock(MimeTypes.class);
		when(mimeTypes.getExtensions(anyString())).thenAnswer(
				invocation -> new LinkedHashSet<>(Arrays.asList(EXTENSIONS.getOrDefault(invocation.getArgument(0), new String[0]))));
		// MimeTypesUtil lookups now answer from the mock.
		new MimeTypesUtil().setMimeTypes(mimeTypes);

		final QetcherClient client = mock(QetcherClient.class);
		// pdf converts to pdf, txt, png and docx; jpeg converts to jpeg, png and pdf.
		when(client.getAvailableConversions()).thenReturn(CompletableFuture.completedFuture(Arrays.asList(
				conversion("application/pdf", "application/pdf"),
				conversion("application/pdf", "text/plain"),
				conversion("application/pdf", "image/png"),
				conversion("application/pdf", "application/vnd.openxmlformats-officedocument.wordprocessingml.document"),
				conversion("image/jpeg", "image/jpeg"),
				conversion("image/jpeg", "image/png"),
				conversion("image/jpeg", "application/pdf"))));
		final QetcherClientService clientService = mock(QetcherClientService.class);
		when(clientService.client()).thenReturn(client);

		// A real conversions cache backed by a mocked CacheTool, so the conversions are always
		// fetched from the mocked client.
		final QetcherConversionsCache conversionsCache = new QetcherConversionsCache();
		conversionsCache.setCacheTool(mock(CacheTool.class));
		final QetcherConversionsServiceImpl service = new QetcherConversionsServiceImpl();
		service.setClientService(clientService);
		service.setConversionsCache(conversionsCache);

		final Map<String, Object> properties = new HashMap<>();
		// Whitelists given as comma-separated strings.
		properties.put("conversionExtensionsWhitelistSinglepage", "pdf,png");
		properties.put("conversionExtensionsWhitelistMultipage", "txt,docx");
		service.activate(properties);

		// pdf is multipage, so of pdf, txt, png and docx the pdf source is dropped, png fails the
		// txt,docx whitelist, and sorting gives docx, txt.
		Assert.assertThat(service.getTargetExtensionsForExtension("pdf"), Matchers.arrayContaining("docx", "txt"));
		// jpg is single-page, so of jpg, jpeg, png and pdf only pdf and png pass the pdf,png
		// whitelist.
		Assert.assertThat(service.getTargetExtensionsForExtension("jpg"), Matchers.arrayContaining("pdf", "png"));
		// No conversion is listed for gif, and none for an empty extension.
		Assert.assertThat(service.getTargetExtensionsForExtension("gif"), Matchers.emptyArray());
		Assert.assertThat(service.getTargetExtensionsForExtension(""), Matchers.emptyArray());

		// The whitelist is now an empty array, which keeps all targets: pdf gives docx, png and
		// txt, with only the source pdf dropped.
		properties.put("conversionExtensionsWhitelistMultipage", new String[0]);
		service.activate(properties);

		Assert.assertThat(service.getTargetExtensionsForExtension("pdf"), Matchers.arrayContaining("docx", "png", "txt"));
	}

	/**
	 * Builds a single available conversion between two MIME types.
	 */
	private static AvailableConversion conversion(final String from, final String to) {
		return new AvailableConversionBuilder()
				.conversion(new ConversionBuilder().from(MediaType.valueOf(from)).to(MediaType.valueOf(to)).build())
				.build();
	}
}
