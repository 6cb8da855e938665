/*
 * Removes the first video server entry in the global configuration whose host and port match the
 * request. The port defaults to 8188 when absent, the same default the filter applies to stored
 * entries without a port. A missing entry still yields a response with ok set, differing only in
 * its message.
 */
package com.jalretia.modules.chat.v3.papi;

import com.jalretia.lib.Container;
import com.jalretia.lib.Error.ZxError;
import com.jalretia.lib.json.JSONException;
import com.jalretia.lib.papi.ZEPAPIContext;
import com.jalretia.lib.papi.ZEPAPIHandler;
import com.jalretia.lib.papi.ZEPAPIResponse;
import com.jalretia.lib.provisioning.GlobalConfig;

import java.util.Optional;

import javax.inject.Inject;

@SuppressWarnings("unused")
public class DoRemoveVideoServerCommandHandler extends ZEPAPIHandler
{

  private final GlobalConfig mGlobalConfig;

  @Inject
  public DoRemoveVideoServerCommandHandler(
    final GlobalConfig globalConfig
  )
  {
    mGlobalConfig = globalConfig;
  }

  @Override
  public ZEPAPIResponse handle(final ZEPAPIContext zepApiContext) throws ZxError, JSONException
  {
    final String host = zepApiContext.getParameter("host");
    final int port = Integer.parseInt(zepApiContext.getParameter("port", "8188"));

    // An entry with no host compares as the empty string and one with no port as 8188. For
    // example, a request for host h with no port matches a stored entry for h that has no port
    // field. Only the first match is removed, so duplicates need repeated calls.
    final Optional<Container> configEntry = mGlobalConfig.getVideoServerInstancesConfigEntries()
      .stream()
      .filter(entry -> entry.optString("host", "").equals(host) && entry.optLong("port", 8188) == port)
      .findFirst();

    if (configEntry.isPresent())
    {
      mGlobalConfig.removeVideoServerInstanceConfigEntry(configEntry.get());
      final ZEPAPIResponse papiResponse = new ZEPAPIResponse();
      papiResponse.json().put("message", "Entry " + host + ":" + port + " deleted");
      return papiResponse.setOk();
    } else {
      final ZEPAPIResponse papiResponse = new ZEPAPIResponse();
      papiResponse.json().put("message", "Entry " + host + ":" + port + " not found");
      return papiResponse.setOk();
    }
  }

}
