/*
 * Delegates to JythonShell.start() and reports the returned port twice, inside a readable message
 * and as a numeric port field. An IOException while starting becomes a failed response carrying
 * only the exception's message.
 */
package com.jalretia.modules.core.papi;

import com.google.inject.Inject;
import com.jalretia.lib.Error.ZxError;
import com.jalretia.lib.json.JSONException;
import com.jalretia.lib.json.JSONObject;
import com.jalretia.lib.papi.ZEPAPIContext;
import com.jalretia.lib.papi.ZEPAPIHandler;
import com.jalretia.lib.papi.ZEPAPIResponse;
import com.jalretia.modules.core.services.JythonShell;

import java.io.IOException;

/**
 * Starts the Jython shell and answers with the loopback port it listens on.
 */
public class DoStartShellHandler extends ZEPAPIHandler
{
  private final JythonShell mJythonShell;

  @Inject
  public DoStartShellHandler(JythonShell jythonShell)
  {
    mJythonShell = jythonShell;
  }

  @Override
  public ZEPAPIResponse handle(ZEPAPIContext context) throws ZxError, JSONException
  {
    try
    {
      int port = mJythonShell.start();
      // The port is a number in the JSON, so clients can read it without parsing the message.
      return ZEPAPIResponse.success(new JSONObject().put("message", "Jython shell listening on 127.0.0.1:" + port).put("port", port));
    }
    catch (IOException e)
    {
      return ZEPAPIResponse.fail(e.getMessage());
    }
  }
}
