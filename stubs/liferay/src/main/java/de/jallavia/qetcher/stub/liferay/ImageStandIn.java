// Stands in for Liferay 7.1's portal images (the ImageLocalService behind ImageLocalServiceUtil and
// its Image) and image tool (the ImageTool behind ImageToolUtil), which cannot be had here: images
// are read, scaled and written with ImageIO and kept in memory by id.
package de.jallavia.qetcher.stub.liferay;

import com.liferay.portal.kernel.exception.NoSuchImageException;
import com.liferay.portal.kernel.image.ImageBag;
import com.liferay.portal.kernel.image.ImageTool;
import com.liferay.portal.kernel.model.Image;
import com.liferay.portal.kernel.service.ImageLocalService;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.awt.image.RenderedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Date;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

import org.apache.commons.io.IOUtils;

/**
 * Image types are lower case format names such as "png", with "jpg" for JPEG.
 */
final class ImageStandIn {
	private final Map<Long, Image> images = new ConcurrentHashMap<>();

	/**
	 * updateImage(imageId, file or bytes) stores an image under its id.
	 */
	ImageLocalService imageLocalService() {
		return Proxies.of(ImageLocalService.class, "image local service")
				.on("getImage", args -> {
					final Image image = images.get(args[0]);
					if (image == null) {
						throw new NoSuchImageException("No image " + args[0]);
					}
					return image;
				})
				.on("updateImage", args -> {
					// Only a File or a byte array is read here; an InputStream, which Liferay's
					// updateImage also takes, fails the cast. The type, height, width and size
					// that Liferay's longer overload takes are ignored, and the image is read
					// again from the bytes.
					final byte[] bytes = args[1] instanceof File ? Files.readAllBytes(((File) args[1]).toPath()) : (byte[]) args[1];
					final Image image = image((Long) args[0], bytes);
					images.put((Long) args[0], image);
					return image;
				})
				.build();
	}

	static ImageTool imageTool() {
		return Proxies.of(ImageTool.class, "image tool")
				.on("read", args -> read(bytes(args[0])))
				.on("getImage", args -> image(0, bytes(args[0])))
				.on("scale", args -> args.length > 2
						? scale((RenderedImage) args[0], (Integer) args[1], (Integer) args[2])
						: scale((RenderedImage) args[0], 0, (Integer) args[1]))
				.on("getBytes", args -> {
					final ByteArrayOutputStream out = new ByteArrayOutputStream();
					final String type = (String) args[1];
					if (!ImageIO.write((RenderedImage) args[0], "jpg".equals(type) ? "jpeg" : type, out)) {
						throw new IOException("No writer for image type " + type);
					}
					return out.toByteArray();
				})
				.build();
	}

	private static byte[] bytes(final Object source) throws IOException {
		if (source instanceof File) {
			return Files.readAllBytes(((File) source).toPath());
		} else if (source instanceof InputStream) {
			return IOUtils.toByteArray((InputStream) source);
		}
		return (byte[]) source;
	}

	private static ImageBag read(final byte[] bytes) throws IOException {
		try (ImageInputStream in = ImageIO.createImageInputStream(new ByteArrayInputStream(bytes))) {
			final Iterator<ImageReader> readers = ImageIO.getImageReaders(in);
			if (!readers.hasNext()) {
				throw new IOException("Unknown image format");
			}
			final ImageReader reader = readers.next();
			try {
				reader.setInput(in);
				final String type = reader.getFormatName().toLowerCase();
				return new ImageBag(reader.read(0), "jpeg".equals(type) ? "jpg" : type);
			} finally {
				reader.dispose();
			}
		}
	}

	/**
	 * Fits the image into the given height and width (0 leaves a side free), keeping its aspect
	 * ratio; a smaller image stays as it is.
	 */
	private static RenderedImage scale(final RenderedImage image, final int maxHeight, final int maxWidth) {
		final double heightFactor = maxHeight > 0 ? (double) maxHeight / image.getHeight() : 1;
		final double widthFactor = maxWidth > 0 ? (double) maxWidth / image.getWidth() : 1;
		final double factor = Math.min(heightFactor, widthFactor);
		if (factor >= 1) {
			return image;
		}
		final int width = Math.max(1, (int) Math.round(image.getWidth() * factor));
		final int height = Math.max(1, (int) Math.round(image.getHeight() * factor));
		final BufferedImage scaled = new BufferedImage(width, height,
				image.getColorModel().hasAlpha() ? BufferedImage.TYPE_INT_ARGB : BufferedImage.TYPE_INT_RGB);
		final Graphics2D graphics = scaled.createGraphics();
		graphics.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
		graphics.drawRenderedImage(image, AffineTransform.getScaleInstance(factor, factor));
		graphics.dispose();
		return scaled;
	}

	private static Image image(final long imageId, final byte[] bytes) throws IOException {
		final ImageBag imageBag = read(bytes);
		final RenderedImage renderedImage = imageBag.getRenderedImage();
		final Date modifiedDate = new Date();
		return Proxies.of(Image.class, "image " + imageId)
				.on("getImageId", args -> imageId)
				.on("getType", args -> imageBag.getType())
				.on("getTextObj", args -> bytes)
				.on("getHeight", args -> renderedImage.getHeight())
				.on("getWidth", args -> renderedImage.getWidth())
				.on("getSize", args -> bytes.length)
				.on("getModifiedDate", args -> modifiedDate)
				.build();
	}
}
