/*
 * Implements ImageTool with Liferay's static ImageToolUtil and ImageLocalServiceUtil, and wraps
 * each returned Liferay image in an ImageImpl through toImage. A PortalException is rethrown as a
 * LiferayException. updateUserPortrait also wraps an IOException, while getImage(InputStream) lets
 * it through.
 */
package de.jallavia.qetcher.liferay.client.impl.abstraction.liferay71;

import com.liferay.portal.kernel.exception.PortalException;
import com.liferay.portal.kernel.image.ImageBag;
import com.liferay.portal.kernel.image.ImageToolUtil;
import com.liferay.portal.kernel.service.ImageLocalServiceUtil;
import com.liferay.portal.kernel.util.GetterUtil;
import com.liferay.portal.kernel.util.PropsKeys;
import com.liferay.portal.kernel.util.PropsUtil;

import de.jallavia.qetcher.liferay.abstraction.Image;
import de.jallavia.qetcher.liferay.abstraction.ImageTool;
import de.jallavia.qetcher.liferay.abstraction.LiferayException;

import java.awt.image.RenderedImage;
import java.io.IOException;
import java.io.InputStream;

/**
 * Portal images and the default logos and portraits through Liferay 7.1's image services.
 */
public class ImageToolImpl implements ImageTool {
	@Override
	public Image newImage() {
		// A new ImageImpl with id 0 and no data; nothing is stored in the portal.
		return new ImageImpl();
	}

	@Override
	public Image getImage(final InputStream is) throws LiferayException, IOException {
		try {
			// Reads the stream into a Liferay image; a null result stays null through toImage.
			return toImage(ImageToolUtil.getImage(is));
		} catch (final PortalException e) {
			throw new LiferayException(e);
		}
	}

	@Override
	public Image getImage(final long imageId) throws LiferayException {
		try {
			// A PortalException from the lookup is wrapped with the id in the message.
			return toImage(ImageLocalServiceUtil.getImage(imageId));
		} catch (final PortalException e) {
			throw new LiferayException("Unable to get image " + imageId, e);
		}
	}

	@Override
	public Image getDefaultCompanyLogo() {
		// Each call builds a new ImageImpl, so changes to one returned value don't show in the
		// next.
		return toImage(ImageToolUtil.getDefaultCompanyLogo());
	}

	@Override
	public Image getDefaultOrganizationLogo() {
		return toImage(ImageToolUtil.getDefaultOrganizationLogo());
	}

	@Override
	public Image getDefaultUserFemalePortrait() {
		return toImage(ImageToolUtil.getDefaultUserFemalePortrait());
	}

	@Override
	public Image getDefaultUserMalePortrait() {
		return toImage(ImageToolUtil.getDefaultUserMalePortrait());
	}

	/**
	 * Scales the portrait down to users.image.max.height and users.image.max.width, the size the
	 * portal keeps portraits at, and returns it. The portrait stored in the portal is not changed.
	 */
	@Override
	public Image updateUserPortrait(final Image portraitImage, final long userId) throws LiferayException {
		try {
			// The portrait's bytes must be readable as an image. The bag also gives the format
			// type, which is reused below so the scaled bytes keep that format.
			final ImageBag imageBag = ImageToolUtil.read(portraitImage.getTextObj());
			// GetterUtil.getInteger gives 0 when a property is missing or not a number.
			final RenderedImage renderedImage = ImageToolUtil.scale(imageBag.getRenderedImage(),
					GetterUtil.getInteger(PropsUtil.get(PropsKeys.USERS_IMAGE_MAX_HEIGHT)),
					GetterUtil.getInteger(PropsUtil.get(PropsKeys.USERS_IMAGE_MAX_WIDTH)));
			portraitImage.setTextObj(ImageToolUtil.getBytes(renderedImage, imageBag.getType()));
			// Height and width come from the scaled image, so they match the new bytes and not the
			// input's.
			portraitImage.setHeight(renderedImage.getHeight());
			portraitImage.setWidth(renderedImage.getWidth());
			// The object passed in is changed in place and returned.
			return portraitImage;
		} catch (final PortalException | IOException e) {
			throw new LiferayException("Unable to scale portrait image " + portraitImage.getImageId(), e);
		}
	}

	private static Image toImage(final com.liferay.portal.kernel.model.Image image) {
		// Null from Liferay stays null instead of being wrapped.
		return image == null ? null : new ImageImpl(image);
	}
}
