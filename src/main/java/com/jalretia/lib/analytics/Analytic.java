package com.jalretia.lib.analytics;

import com.jalretia.annotations.VisibleForTesting;
import com.jalretia.lib.Try;
import com.jalretia.lib.UrlProvider;
import com.jalretia.lib.ZEUtils;
import com.jalretia.lib.activities.ActivityManager;
import com.jalretia.lib.json.JSONArray;
import com.jalretia.lib.json.JSONObject;
import com.jalretia.lib.report.Report;
import com.jalretia.modules.core.ReportManager;
import com.jalretia.utils.PackageVendor;

import io.netty.handler.codec.http.HttpHeaderNames;

import java.nio.charset.StandardCharsets;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.lang3.tuple.Pair;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.openzal.zal.Provisioning;
import org.openzal.zal.Server;
import org.openzal.zal.ldap.LDAPURL;
import org.openzal.zal.ldap.LdapServerPool;
import org.openzal.zal.ldap.LdapServerType;
import org.openzal.zal.ldap.ZimbraLdapConfig;

/**
 * <p>
 * This class sends an analytic event to Matomo
 * Every implementation must provide a correct idSite
 */
public abstract class Analytic
{
	private static final String REQUESTS     = "requests";
	private static final String CONTENT_TYPE = "application/json; charset=UTF-8";

	private final String            analyticUrl;
	private final Provisioning      provisioning;
	private final ActivityManager   activityManager;
	private final ReportManager     reportManager;
	private final PackageVendor     packageVendor;

	public Analytic(
		Provisioning provisioning,
		ActivityManager activityManager,
		ReportManager reportManager,
		PackageVendor packageVendor,
		UrlProvider urlProvider
	) {
		this.provisioning    = provisioning;
		this.activityManager = activityManager;
		this.reportManager   = reportManager;
		this.packageVendor   = packageVendor;
		// The endpoint is read once, at construction, under the "analytic" key; a change to it
		// needs a new instance.
		this.analyticUrl     = urlProvider.get("analytic");
	}

	/**
	 * Implement this method to link the specific http request to an idSite in matomo
	 * This field is used in the analytic request as <i>idsite</i> query param
	 *
	 * @return the matomo site id to link the request to
	 */
	protected abstract String getIdSite();
	/**
	 * @param origin the origin of the request (e.g. zxlink, cron, soap)
	 * @param requester the requester as username (not id)
	 * @return the userType to identify the specific user call context
	 */
	protected abstract String getUserType( String origin, String requester );
	/**
	 * Try to provide an identifier of the infrastructure from which the request came
	 * @param operationName the Matomo tracked operation name (ex. zxlink download file)
	 * @return the infrastructure related string
	 */
	protected abstract String getInfrastructure( String operationName );

	/**
	 * send an analytics event
	 * @param requester the requester
	 * @param module the jalretia module name
	 * @param operationName the operation name
	 * @param origin the origin string
	 * @param dimensionList a list of dimension to add (usually origin, userType and infrastructures)
	 * @param dataList the list of data to be send (usually operation and data)
	 */
	public void track(
			String requester,
			String module,
			String operationName,
			String origin,
			List<Map<String, String>> dimensionList,
			List<Pair<String, String>> dataList)
	{
		// Id site, user type and infrastructure are worked out on the caller's thread, before the
		// send is queued.
		track( getIdSite(), getUserType( origin, requester ), getInfrastructure( operationName ), module, operationName, dimensionList, dataList );
	}

	/**
	 * send an analytics event
	 * Use this if caller produces a dimensionList list and a dataList list
	 *
	 * @param idSite the Matomo idSite
	 * @param userType the userType string
	 * @param infrastructureId the infrastructure id string
	 * @param module the jalretia module name
	 * @param operationName the operation name
	 * @param dimensionList a list of dimension to add (usually origin, userType and infrastructures)
	 * @param dataList the list of data to be send (usually operation and data)
	 */
	public void track(
			String idSite,
			String userType,
			String infrastructureId,
			String module,
			String operationName,
			List<Map<String, String>> dimensionList,
			List<Pair<String, String>> dataList)
	{
		// Each dimension map becomes its own POST, so an empty dimension list means nothing is
		// sent at all.
		if (dimensionList.isEmpty())
			return;

		// The sending runs as an activity named "Matomo", so track returns without waiting for the
		// network.
		activityManager.addActivity(
			() -> Try.of(() -> {
				// One POST per dimension map, each holding one request per dataList pair with that
				// map's params. E.g. 2 maps and 3 pairs give 2 POSTs of 3 requests each.
				dimensionList.forEach(
					stringStringMap -> sendInternal(dataList.stream().map(pair ->
						new AnalyticRequestBuilder(stringStringMap)
							.withKey(pair.getKey())
							.withValue(pair.getValue())
							.withModule(module)
							.withInfrastructure(infrastructureId)
							.withOperation(operationName)
							.withZimbraVersion()
							.withJalretiaVersionAndCommercialName(packageVendor.getCommercialName())
							.withPlatform()
							.withIdSite(idSite)
							.withUserType(userType)
							.build()
					).collect( Collectors.toList()))
						.ifFailure(e -> {
							// A failed batch is only reported; the loop still goes on to the next
							// dimension map.
							Report report = new Report();
							report.setSubject( "Matomo dimensions send failed" );
							report.setException(e);
							reportManager.doReport( report );
						})
				);
			return null;
			})
		, "Matomo");
	}

	private Try<Void> sendInternal(List<AnalyticRequestBuilder> analytics ) {
		return Try.of(() -> {
			JSONObject jsonObject   = new JSONObject();
			JSONArray    requests     = new JSONArray();

			// Only the first request of a batch is marked new_visit. An empty dataList makes
			// get(0) throw, which the Try turns into a reported failure.
			analytics.get(0).withNewVisit();
			analytics.forEach(analytic -> requests.add(analytic.toString()));
			jsonObject.put( REQUESTS, requests );

			sendPost(jsonObject, analyticUrl);
			return null;
		} );
	}

	/**
	 * Protected so tests can override it and capture the JSON instead of posting it.
	 */
	@VisibleForTesting
	protected void sendPost( JSONObject jsonObject, String url ) throws Exception {
		HttpPost postMethod = new HttpPost( url );
		postMethod.setHeader( HttpHeaderNames.CONTENT_TYPE.toString(), CONTENT_TYPE);
		postMethod.setEntity( new StringEntity( jsonObject.toString(), StandardCharsets.UTF_8 ));

		CloseableHttpClient httpclient = HttpClients.createDefault();
		CloseableHttpResponse response = null;
		try {
			response = httpclient.execute( postMethod );
		} finally {
			// Runs even when execute throws, in which case the response is still null; the client
			// is closed either way.
			ZEUtils.closeQuietly( response, httpclient );
		}
	}

	/**
	 * Retrieve the ldap master id used when you don't know the real server id
	 * @return the ldap master id
	 */
	protected String retrieveFirstLdapMaster()
	{
		// Any exception, such as an empty URL list, falls back to the local server id.
		return Try.of(() -> {
			ZimbraLdapConfig     zimbraLdapConfig = new ZimbraLdapConfig( LdapServerType.MASTER );
			LdapServerPool       ldapServerPool   = new LdapServerPool( zimbraLdapConfig );
			List<LDAPURL>        urls             = ldapServerPool.getUrls();
			// Sorting by host means the same master is picked on every call, whatever order the
			// pool lists them in.
			urls.sort( Comparator.comparing( LDAPURL::getHost ) );
			String ldapHostname = urls.get( 0 ).getHost();
			// The hostname match ignores case. With no matching server, the local server's id is
			// used.
			Server ldapMaster   = provisioning.getAllServers()
					                      .stream()
					                      .filter( server -> server.getServerHostname().equalsIgnoreCase( ldapHostname ) )
					                      .findFirst()
					                      .orElse( provisioning.getLocalServer() );

			return ldapMaster.getId();
		} ).getOrElse(() -> provisioning.getLocalServer().getId());
	}
}
