/*
 * Adds a video server entry to the global configuration from request parameters. The host is taken
 * as given, the port defaults to 8188 and the secret defaults to an empty string. The port is
 * validated before a container holding the three values is passed to
 * addVideoServerInstanceConfigEntry.
 */
package com.jalretia.modules.chat.v3.papi;

import com.jalretia.lib.Container;
import com.jalretia.lib.ContainerImpl;
import com.jalretia.lib.Error.ZxError;
import com.jalretia.lib.json.JSONException;
import com.jalretia.lib.papi.ZEPAPIContext;
import com.jalretia.lib.papi.ZEPAPIHandler;
import com.jalretia.lib.papi.ZEPAPIResponse;
import com.jalretia.lib.provisioning.GlobalConfig;

import javax.inject.Inject;

@SuppressWarnings("unused")
public class DoAddVideoServerCommandHandler extends ZEPAPIHandler
{

  private final GlobalConfig mGlobalConfig;

  @Inject
  public DoAddVideoServerCommandHandler(
    final GlobalConfig globalConfig
  )
  {
    mGlobalConfig = globalConfig;
  }

  @Override
  public ZEPAPIResponse handle(final ZEPAPIContext zepApiContext) throws ZxError, JSONException
  {
    final String host = zepApiContext.getParameter("host");
    // A non-numeric port makes parseInt throw NumberFormatException before the range check is
    // reached.
    final int port = Integer.parseInt(zepApiContext.getParameter("port", "8188"));
    final String secret = zepApiContext.getParameter("secret", "");
    // A port such as 0 or 70000 raises an exception instead of returning a failure response, and
    // nothing is written to the configuration.
    if (port <= 0 || port > 65535)
    {
      throw new RuntimeException("Port range must be between 1 and 65535");
    }

    final Container entry = new ContainerImpl();
    entry.putString("host", host);
    entry.putLong("port", port);
    entry.putString("secret", secret);

    mGlobalConfig.addVideoServerInstanceConfigEntry(entry);

    final ZEPAPIResponse papiResponse = new ZEPAPIResponse();
    papiResponse.json().put("message", "ok");
    return papiResponse.setOk();
  }

}
