/*
 * Handles the PAPI command that has the cluster status service refresh its configuration and
 * trigger connections. It returns whether the configuration changed since the previous load.
 */
package com.jalretia.modules.docs.papi;

import com.google.inject.Inject;
import com.jalretia.lib.Error.ZxError;
import com.jalretia.lib.json.JSONException;
import com.jalretia.lib.json.JSONObject;
import com.jalretia.lib.papi.ZEPAPIContext;
import com.jalretia.lib.papi.ZEPAPIHandler;
import com.jalretia.lib.papi.ZEPAPIResponse;
import com.jalretia.modules.docs.cluster.ClusterStatusProviderService;

import org.openzal.zal.Provisioning;

public class DocsReloadConfigHandler extends ZEPAPIHandler
{
  private final ClusterStatusProviderService mClusterStatusProviderService;
  private final Provisioning                 mProvisioning;

  @Inject
  public DocsReloadConfigHandler(
    ClusterStatusProviderService clusterStatusProviderService,
    Provisioning provisioning
  )
  {
    mClusterStatusProviderService = clusterStatusProviderService;
    mProvisioning = provisioning;
  }


  @Override
  public ZEPAPIResponse handle(ZEPAPIContext zepapiContext) throws ZxError, JSONException
  {
    ZEPAPIResponse response = new ZEPAPIResponse();

    // The flag is passed through unchanged as configChangedSinceLastTime. The response is ok and
    // carries the same reload message whether the flag is true or false.
    boolean reloaded = mClusterStatusProviderService.refreshConfigurationAndTriggerConnections();

    response.setMessage("config was reloaded from ldap");
    response.setResponse(new JSONObject().put("configChangedSinceLastTime",reloaded));
    response.setOk();
    return response;
  }
}
