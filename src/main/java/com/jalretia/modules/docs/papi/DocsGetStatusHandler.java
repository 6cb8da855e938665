/*
 * Builds a status report for each server that provisioning lists for "docs", joining it with the
 * cluster's LibreServerStatus entries by server id, ignoring case. A matched server is reported
 * online with document, user, memory and version figures. An unmatched one is reported offline
 * with only its id, name and hostname. The response is marked ok either way.
 */
package com.jalretia.modules.docs.papi;

import com.google.inject.Inject;
import com.jalretia.lib.Error.ZxError;
import com.jalretia.lib.json.JSONArray;
import com.jalretia.lib.json.JSONException;
import com.jalretia.lib.json.JSONObject;
import com.jalretia.lib.papi.ZEPAPIContext;
import com.jalretia.lib.papi.ZEPAPIHandler;
import com.jalretia.lib.papi.ZEPAPIResponse;
import com.jalretia.modules.docs.cluster.ClusterStatusProviderService;
import com.jalretia.modules.docs.cluster.LibreServerStatus;

import org.openzal.zal.Provisioning;
import org.openzal.zal.Server;

public class DocsGetStatusHandler extends ZEPAPIHandler
{
  private final ClusterStatusProviderService mClusterStatusProviderService;
  private final Provisioning                 mProvisioning;

  @Inject
  public DocsGetStatusHandler(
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

    JSONArray servers = new JSONArray();
    for (Server server : mProvisioning.getAllServers("docs"))
    {
      LibreServerStatus status = null;
      // getCurrentStatus is called once per server and searched linearly, and the first entry with
      // an equal id wins. With n servers and m statuses this makes up to n*m comparisons.
      for (LibreServerStatus libreServerStatus : mClusterStatusProviderService.getCurrentStatus())
      {
        if(server.getId().equalsIgnoreCase(libreServerStatus.getLibreServerConfig().getServerId()))
        {
          status = libreServerStatus;
          break;
        }
      }

      JSONObject serverInfo = new JSONObject();
      servers.add(serverInfo);
      // A null status means the cluster service has no entry for this server id, which is the only
      // case reported as offline.
      if(status != null)
      {
        serverInfo.put("id", server.getId());
        serverInfo.put("name", server.getName());
        serverInfo.put("hostname", server.getServerHostname());
        serverInfo.put("status", "online");
        serverInfo.put("activeDocuments", status.getActiveDocuments());
        serverInfo.put("activeUsers", status.getActiveUsers());
        serverInfo.put("totalAvailableMemory", status.getTotalAvailableMemory());
        serverInfo.put("usedMemory", status.getUsedMemory());
        serverInfo.put("version", status.getVersion().toString());
      }
      else
      {
        serverInfo.put("id",server.getId());
        serverInfo.put("name",server.getName());
        serverInfo.put("hostname",server.getServerHostname());
        serverInfo.put("status", "offline");
      }
    }

    // Every listed server adds one entry, online or offline, so this is empty only when
    // provisioning returns no docs servers at all. The message is set but the response is still
    // ok.
    if (servers.isEmpty())
    {
      response.setMessage("no server configuration found in ldap");
    }

    response.setResponse(new JSONObject().put("servers", servers));
    response.setOk();
    return response;
  }
}
