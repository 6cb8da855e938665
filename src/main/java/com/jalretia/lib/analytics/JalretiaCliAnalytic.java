package com.jalretia.lib.analytics;

import com.jalretia.lib.Optional;
import com.jalretia.lib.UrlProvider;
import com.jalretia.lib.ZEUtils;
import com.jalretia.lib.activities.ActivityManager;
import com.jalretia.modules.core.ReportManager;
import com.jalretia.utils.PackageVendor;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.openzal.zal.Provisioning;

@Singleton
public class JalretiaCliAnalytic extends Analytic
{
	public static final String ID_SITE_VALUE_JALRETIA_CLI = "2";
	public static final String CLI    = "CLI";
	public static final String CRON   = "CRON";
	public static final String GADMIN = "GADMIN";
	public static final String DADMIN = "DADMIN";

	private final Provisioning   mProvisioning;

	@Inject
	public JalretiaCliAnalytic(
			Provisioning provisioning,
			ActivityManager activityManager,
			ReportManager reportManager,
			PackageVendor packageVendor,
			UrlProvider urlProvider
	 ) {
		super(provisioning, activityManager, reportManager, packageVendor, urlProvider);
		mProvisioning     = provisioning;
	}


	protected String getIdSite()
	{
		return ID_SITE_VALUE_JALRETIA_CLI;
	}

	/**
	 * @param origin the origin string (zxlink, cron or soap)
	 * @param requester the requester as username (not id)
	 * @return the userType to identify the specific user call context
	 */
	public String getUserType( String origin, String requester )
	{
		// The origin is matched ignoring case. An unknown origin is sent as the user type
		// unchanged.
		switch( origin.toLowerCase() ) {
			case "zxlink":
				return CLI;
			case "cron":
				return CRON;
			case "soap":
				// Admin is checked first, so an account flagged as both counts as GADMIN. A plain
				// or unknown account yields the requester name itself.
				return Optional.of(ZEUtils.getAccountByNameOrId(mProvisioning, requester))
						.map(account -> {
							if (account.isIsAdminAccount())
								return GADMIN;
							if (account.isIsDelegatedAdminAccount())
								return DADMIN;
							return requester;
						}).orElse(requester);
			default:
				return origin;
		}
	}

	public String getInfrastructure( String operation )
	{
		// The operation is not used; every call looks up the LDAP master again.
		return retrieveFirstLdapMaster();
	}

	/**
	 * please use {@see Analytic::track(String requester, String module, String operationName, String origin, List<Map<String, String>> dimensionList, List<Pair<String, String>> dataList)}
	 * This method is just a thin wrapper to track the content of an AnalyticMessage
	 */
	public void track(AnalyticMessage analyticMessage)
	{
		// Uses the message's own id site and user type; getIdSite and getUserType are not
		// consulted.
		super.track(
				analyticMessage.getIdSite(),
				analyticMessage.getUserType(),
				analyticMessage.getInfrastructureId(),
				analyticMessage.getModule(),
				analyticMessage.getOperationName(),
				analyticMessage.getDimensionList(),
				analyticMessage.getDataList()
		);
	}
}
