package de.jallavia.qetcher.liferay.client.impl.abstraction.liferay71;

import de.jallavia.qetcher.liferay.abstraction.DLTool;
import de.jallavia.qetcher.liferay.abstraction.ImageTool;
import de.jallavia.qetcher.liferay.abstraction.PortalTool;

/**
 * Hands out the tools through which the client code reaches Liferay.
 */
public interface LiferayAbstractionFactory {
	DLTool getDLTool();

	PortalTool getPortalTool();

	ImageTool getImageTool();
}
