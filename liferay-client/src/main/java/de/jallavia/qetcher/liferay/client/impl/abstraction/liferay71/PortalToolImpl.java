package de.jallavia.qetcher.liferay.client.impl.abstraction.liferay71;

import com.liferay.portal.kernel.service.ServiceContext;
import com.liferay.portal.kernel.service.ServiceContextThreadLocal;

import de.jallavia.qetcher.liferay.abstraction.PortalTool;

import javax.servlet.http.HttpServletRequest;

/**
 * The current request is the one of the service context Liferay keeps for the current thread.
 * Outside a request, e.g. in a background task, there is none.
 */
public class PortalToolImpl implements PortalTool {
	/**
	 * The portal URL the service context took from the current request, e.g.
	 * "https://www.example.com"; null without a request.
	 */
	@Override
	public String getBaseUrl() {
		final ServiceContext serviceContext = ServiceContextThreadLocal.getServiceContext();
		if (serviceContext == null || serviceContext.getRequest() == null) {
			return null;
		}
		return serviceContext.getPortalURL();
	}

	@Override
	public HttpServletRequest getHttpServletRequest() {
		final ServiceContext serviceContext = ServiceContextThreadLocal.getServiceContext();
		if (serviceContext == null) {
			return null;
		}
		return serviceContext.getRequest();
	}
}
