/*
 * Picks one scope from the request and reads that scope's endpoint set from ConfigProvider. The
 * global flag is checked first, then the server parameter, and otherwise the local server is used.
 * The set is then copied into the "endpoints" array. When both global and server are given, the
 * global flag wins and server is ignored.
 */
package com.jalretia.modules.powerstore.papi;

import com.google.inject.Inject;
import com.jalretia.lib.Error.ZxError;
import com.jalretia.lib.ZEUtils;
import com.jalretia.lib.json.JSONArray;
import com.jalretia.lib.json.JSONException;
import com.jalretia.lib.json.JSONObject;
import com.jalretia.lib.papi.ZEPAPIContext;
import com.jalretia.lib.papi.ZEPAPIHandler;
import com.jalretia.lib.papi.ZEPAPIResponse;
import com.jalretia.modules.config.papi.ConfigProvider;

import java.util.Objects;
import java.util.Set;

import org.openzal.zal.Provisioning;

/**
 * Lists the content extraction endpoints, at global, named-server or local-server scope, as
 * addContentExtractionEndpoint stores them. A server without endpoints of its own lists the
 * global ones.
 */
public class ListContentExtractionEndpointsHandler extends ZEPAPIHandler
{
  public final static String NAME = "listContentExtractionEndpoints";

  private final ConfigProvider configProvider;
  private final Provisioning   provisioning;

  @Inject
  public ListContentExtractionEndpointsHandler( ConfigProvider configProvider, Provisioning provisioning )
  {
    this.configProvider = configProvider;
    this.provisioning = provisioning;
  }

  @Override
  public ZEPAPIResponse handle( ZEPAPIContext context ) throws ZxError, JSONException
  {
    Set<String> endpoints;
    if (context.getBoolean("global", false) )
    {
      endpoints = configProvider.getGlobalConfig().getContentExtractorEndpoints();
    }
    else if (context.containsParameter("server"))
    {
      // A server name or id that matches no server makes requireNonNull throw a
      // NullPointerException with the text "Server not found", not a ZxError.
      endpoints = configProvider.getServerConfig().getContentExtractorEndpoints(
          Objects.requireNonNull( ZEUtils.getServerByNameOrId( provisioning, context.getParameter( "server" )), "Server not found" ));
    }
    else
    {
      endpoints = configProvider.getServerConfig().getContentExtractorEndpoints(provisioning.getLocalServer());
    }
    JSONArray list = new JSONArray();
    // The array follows the Set's iteration order, so the order of the endpoints is whatever that
    // Set yields.
    for (String endpoint : endpoints)
    {
      list.add(endpoint);
    }
    JSONObject response = new JSONObject();
    response.put("endpoints", list);
    return new ZEPAPIResponse().setResponse(response).setOk();
  }
}
