// Stands in for Liferay 7.1's file utilities (the com.liferay.portal.kernel.util.File behind
// FileUtil), which cannot be had here: temporary files go to the JVM's temporary directory.
package de.jallavia.qetcher.stub.liferay;

import com.liferay.portal.kernel.util.File;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;

import org.apache.commons.io.IOUtils;

final class FileStandIn {
	private FileStandIn() {
	}

	static File file() {
		return Proxies.of(File.class, "file utilities")
				.on("delete", args -> {
					final java.io.File file = args[0] instanceof String ? new java.io.File((String) args[0]) : (java.io.File) args[0];
					return file != null && file.delete();
				})
				.on("createTempFile", args -> {
					final Path file = Files.createTempFile("liferay", ".tmp");
					Files.write(file, (byte[]) args[0]);
					return file.toFile();
				})
				.on("getBytes", args -> {
					if (args[0] instanceof java.io.File) {
						return Files.readAllBytes(((java.io.File) args[0]).toPath());
					}
					return IOUtils.toByteArray((InputStream) args[0]);
				})
				.on("stripExtension", args -> {
					final String name = (String) args[0];
					final int dot = name.lastIndexOf('.');
					return dot < 0 ? name : name.substring(0, dot);
				})
				.build();
	}
}
