/*
 * Gives a base URL and an HttpServletRequest from the portal.
 */
package de.jallavia.qetcher.liferay.abstraction;

import javax.servlet.http.HttpServletRequest;

public interface PortalTool {
	String getBaseUrl();

	HttpServletRequest getHttpServletRequest();
}
