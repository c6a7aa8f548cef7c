// Stands in for Liferay 7.1's document store (the DLStore behind DLStoreUtil), which cannot be had
// here: files are kept on disk under a root folder, as <root>/<companyId>/<repositoryId>/<file name>.
package de.jallavia.qetcher.stub.liferay;

import com.liferay.document.library.kernel.exception.NoSuchFileException;
import com.liferay.document.library.kernel.store.DLStore;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.io.FileUtils;

/**
 * File names are paths such as "document_preview/20/1234/1234/0.png"; a directory is the folder of
 * such paths. Versions are not kept: a file is stored once, under its name.
 */
final class DocumentStoreStandIn {
	private final Path root;

	DocumentStoreStandIn(final Path root) {
		this.root = root;
	}

	DLStore store() {
		return Proxies.of(DLStore.class, "document store at " + root)
				.on("addDirectory", args -> Files.createDirectories(path(args)))
				.on("addFile", args -> {
					final Path file = path(args);
					Files.createDirectories(file.getParent());
					final Object contents = args[args.length - 1];
					if (contents instanceof File) {
						Files.copy(((File) contents).toPath(), file, StandardCopyOption.REPLACE_EXISTING);
					} else if (contents instanceof InputStream) {
						Files.copy((InputStream) contents, file, StandardCopyOption.REPLACE_EXISTING);
					} else {
						Files.write(file, (byte[]) contents);
					}
					return null;
				})
				.on("hasFile", args -> Files.isRegularFile(path(args)))
				.on("getFileAsStream", args -> Files.newInputStream(existing(args)))
				.on("getFileSize", args -> Files.size(existing(args)))
				.on("getFileNames", args -> {
					final Path dir = path(args);
					if (!Files.isDirectory(dir)) {
						return new String[0];
					}
					try (Stream<Path> files = Files.walk(dir)) {
						return files.filter(Files::isRegularFile)
								.map(file -> args[2] + "/" + dir.relativize(file).toString().replace(File.separatorChar, '/'))
								.toArray(String[]::new);
					}
				})
				.on("deleteFile", args -> Files.deleteIfExists(path(args)))
				.on("deleteDirectory", args -> {
					FileUtils.deleteDirectory(path(args).toFile());
					return null;
				})
				.build();
	}

	/**
	 * The names of the stored files whose name contains the given part, e.g. "/1234/", in name
	 * order, each with its size.
	 */
	List<String> list(final String part) throws IOException {
		if (!Files.isDirectory(root)) {
			return java.util.Collections.emptyList();
		}
		try (Stream<Path> files = Files.walk(root)) {
			return files.filter(Files::isRegularFile)
					.map(file -> root.relativize(file).toString().replace(File.separatorChar, '/') + " (" + file.toFile().length() + " bytes)")
					.filter(name -> name.contains(part))
					.sorted()
					.collect(Collectors.toList());
		}
	}

	private Path path(final Object[] args) {
		return root.resolve(String.valueOf(args[0])).resolve(String.valueOf(args[1])).resolve((String) args[2]);
	}

	private Path existing(final Object[] args) throws NoSuchFileException {
		final Path file = path(args);
		if (!Files.isRegularFile(file)) {
			throw new NoSuchFileException("No file " + args[2] + " in the document store");
		}
		return file;
	}
}
