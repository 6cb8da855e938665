/*
 * Adds a content extraction endpoint to configuration at global scope, on a named server, or on
 * the local server. The "global" flag takes precedence over "server"; with neither, the local
 * server is used. The reply is ok whenever addElement returns without throwing.
 */
package com.jalretia.modules.powerstore.papi;

import com.google.inject.Inject;
import com.jalretia.lib.Error.ZxError;
import com.jalretia.lib.ZEUtils;
import com.jalretia.lib.json.JSONException;
import com.jalretia.lib.papi.ZEPAPIContext;
import com.jalretia.lib.papi.ZEPAPIHandler;
import com.jalretia.lib.papi.ZEPAPIResponse;
import com.jalretia.lib.provisioning.AttributeList;
import com.jalretia.modules.config.papi.ConfigProvider;

import java.util.Objects;

import org.openzal.zal.Provisioning;

public class AddContentExtractionEndpointHandler extends ZEPAPIHandler
{
  public final static String NAME = "addContentExtractionEndpoint";

  private final ConfigProvider      configProvider;
  private final Provisioning    provisioning;
  private final AttributeList   attributeList;

  @Inject
  public AddContentExtractionEndpointHandler( ConfigProvider configProvider, Provisioning provisioning, AttributeList attributeList )
  {
    this.configProvider = configProvider;
    this.provisioning = provisioning;
    this.attributeList = attributeList;
  }

  @Override
  public ZEPAPIResponse handle( ZEPAPIContext context ) throws ZxError, JSONException
  {
    // The endpoint is read without any check and passed as-is to whichever scope is chosen.
    String endpoint = context.getParameter( "endpoint" );
    // "global" defaults to false, so leaving it out falls through to the server checks.
    if (context.getBoolean("global", false) )
    {
      configProvider.getGlobalConfig().addElement(attributeList.contentExtractionEndpoints, endpoint);
    }
    else if (context.containsParameter("server"))
    {
      // The server may be given by name or id; an unknown server fails with a NullPointerException
      // carrying "Server not found" instead of an error response.
      configProvider.getServerConfig().addElement(
          Objects.requireNonNull( ZEUtils.getServerByNameOrId( provisioning, context.getParameter( "server" )), "Server not found" ),
          attributeList.contentExtractionEndpoints,
          endpoint);
    }
    else
    {
      configProvider.getServerConfig().addElement(
          provisioning.getLocalServer(),
          attributeList.contentExtractionEndpoints,
          endpoint);
    }
    ZEPAPIResponse resp = new ZEPAPIResponse();
    resp.setOk();
    resp.setMessage( "ok" );
    return resp;
  }
}
