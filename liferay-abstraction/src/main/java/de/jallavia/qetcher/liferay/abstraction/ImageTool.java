/*
 * Creates Image values, loads them from a stream or by id, returns default logos and portraits,
 * and saves an Image as a user's portrait.
 */
package de.jallavia.qetcher.liferay.abstraction;

import java.io.IOException;
import java.io.InputStream;

public interface ImageTool {
	Image newImage();
	Image getImage(InputStream is) throws LiferayException, IOException;
	Image getImage(long imageId) throws LiferayException;

	Image getDefaultCompanyLogo();
	Image getDefaultOrganizationLogo();
	Image getDefaultUserFemalePortrait();
	Image getDefaultUserMalePortrait();

	Image updateUserPortrait(Image portraitImage, long userId) throws LiferayException;
}
