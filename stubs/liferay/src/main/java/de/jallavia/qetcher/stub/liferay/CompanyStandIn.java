// Stands in for Liferay 7.1's companies (the CompanyLocalService behind CompanyLocalServiceUtil and
// its Company), which cannot be had here: the one company of the host, with its virtual host name
// from company.default.virtual.host.name and the JVM's locale and time zone.
package de.jallavia.qetcher.stub.liferay;

import com.liferay.portal.kernel.exception.NoSuchCompanyException;
import com.liferay.portal.kernel.model.Company;
import com.liferay.portal.kernel.service.CompanyLocalService;

import java.util.Locale;
import java.util.TimeZone;

final class CompanyStandIn {
	private CompanyStandIn() {
	}

	static CompanyLocalService companyLocalService(final long companyId, final String virtualHostname) {
		final Company company = Proxies.of(Company.class, "company " + companyId)
				.on("getCompanyId", args -> companyId)
				.on("getVirtualHostname", args -> virtualHostname)
				.on("getLocale", args -> Locale.getDefault())
				.on("getTimeZone", args -> TimeZone.getDefault())
				.build();
		return Proxies.of(CompanyLocalService.class, "company local service")
				.on("getCompany", args -> {
					if ((Long) args[0] != companyId) {
						throw new NoSuchCompanyException("No company " + args[0]);
					}
					return company;
				})
				.build();
	}
}
