/*
 * Checks which filename extensions QetcherMimeTypesImpl offers as candidates for a name, comparing
 * the returned candidates in order with the expected lists.
 */
package de.jallavia.qetcher.liferay.client.impl.liferay71;

import org.hamcrest.Matchers;
import org.junit.Assert;
import org.junit.Test;

public class QetcherMimeTypesImplTest {
	/**
	 * Longest candidate first; dots of directories, empty extensions and those after consecutive
	 * dots don't count.
	 */
	@Test
	public void filenameExtensionCandidates() {
		final QetcherMimeTypesImpl mimeTypes = new QetcherMimeTypesImpl();

		// Each dot after the first gives a shorter candidate, so two dots give two entries.
		Assert.assertThat(mimeTypes.getFilenameExtensions("archive.tar.gz"), Matchers.contains("tar.gz", "gz"));
		Assert.assertThat(mimeTypes.getFilenameExtensions("some.dir/report.pdf"), Matchers.contains("pdf"));
		Assert.assertThat(mimeTypes.getFilenameExtensions("a..b"), Matchers.contains("b"));
		// A leading dot still starts an extension, so a hidden file name yields its whole rest.
		Assert.assertThat(mimeTypes.getFilenameExtensions(".bashrc"), Matchers.contains("bashrc"));
		// A trailing dot gives an empty extension, which is dropped and leaves no candidate.
		Assert.assertThat(mimeTypes.getFilenameExtensions("file."), Matchers.empty());
		Assert.assertThat(mimeTypes.getFilenameExtensions("README"), Matchers.empty());
	}
}
