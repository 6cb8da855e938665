/*
 * Chooses the scope as listContentExtractionEndpoints does: the global flag first, then the server
 * parameter resolved by name or id, otherwise the local server. It then asks ConfigProvider to
 * remove the endpoint parameter from the contentExtractionEndpoints attribute at that scope. It
 * answers ok with the message "ok" once the removal call returns.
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

/**
 * Removes one endpoint from the content extraction endpoints, at global, named-server or
 * local-server scope, the scopes addContentExtractionEndpoint writes.
 */
public class RemoveContentExtractionEndpointHandler extends ZEPAPIHandler
{
  public final static String NAME = "removeContentExtractionEndpoint";

  private final ConfigProvider configProvider;
  private final Provisioning   provisioning;
  private final AttributeList  attributeList;

  @Inject
  public RemoveContentExtractionEndpointHandler( ConfigProvider configProvider, Provisioning provisioning, AttributeList attributeList )
  {
    this.configProvider = configProvider;
    this.provisioning = provisioning;
    this.attributeList = attributeList;
  }

  @Override
  public ZEPAPIResponse handle( ZEPAPIContext context ) throws ZxError, JSONException
  {
    // This handler does not check whether the endpoint was in the list; the answer is ok whenever
    // removeElement returns without throwing.
    String endpoint = context.getParameter( "endpoint" );
    if (context.getBoolean("global", false) )
    {
      // With global set, any server parameter in the same request is ignored.
      configProvider.getGlobalConfig().removeElement(attributeList.contentExtractionEndpoints, endpoint);
    }
    else if (context.containsParameter("server"))
    {
      // A server that cannot be resolved throws a NullPointerException with the text "Server not
      // found" before removeElement is called, so nothing is removed.
      configProvider.getServerConfig().removeElement(
          Objects.requireNonNull( ZEUtils.getServerByNameOrId( provisioning, context.getParameter( "server" )), "Server not found" ),
          attributeList.contentExtractionEndpoints,
          endpoint);
    }
    else
    {
      configProvider.getServerConfig().removeElement(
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
