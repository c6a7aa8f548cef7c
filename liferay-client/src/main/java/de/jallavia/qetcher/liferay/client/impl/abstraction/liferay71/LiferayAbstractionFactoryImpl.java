package de.jallavia.qetcher.liferay.client.impl.abstraction.liferay71;

import de.jallavia.qetcher.liferay.abstraction.DLTool;
import de.jallavia.qetcher.liferay.abstraction.ImageTool;
import de.jallavia.qetcher.liferay.abstraction.PortalTool;
import de.jallavia.qetcher.liferay.client.impl.abstraction.DLToolImpl;

/**
 * The tools for Liferay 7.1. They keep no state, so one instance of each serves every caller.
 */
public class LiferayAbstractionFactoryImpl implements LiferayAbstractionFactory {
	private final DLTool dlTool = new DLToolImpl();
	private final PortalTool portalTool = new PortalToolImpl();
	private final ImageTool imageTool = new ImageToolImpl();

	@Override
	public DLTool getDLTool() {
		return dlTool;
	}

	@Override
	public PortalTool getPortalTool() {
		return portalTool;
	}

	@Override
	public ImageTool getImageTool() {
		return imageTool;
	}
}
