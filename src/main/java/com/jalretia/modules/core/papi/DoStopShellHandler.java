/*
 * Calls JythonShell.stop(). True gives a success message; false gives a failure saying no shell is
 * running, so a second stop in a row is reported as failed. An IOException is passed to the base
 * handler's encodeException rather than turned into a plain failure message.
 */
package com.jalretia.modules.core.papi;

import com.google.inject.Inject;
import com.jalretia.lib.Error.ZxError;
import com.jalretia.lib.json.JSONException;
import com.jalretia.lib.papi.ZEPAPIContext;
import com.jalretia.lib.papi.ZEPAPIHandler;
import com.jalretia.lib.papi.ZEPAPIResponse;
import com.jalretia.modules.core.services.JythonShell;

import java.io.IOException;

/**
 * Stops the running Jython shell and closes its connections.
 */
public class DoStopShellHandler extends ZEPAPIHandler
{
  private final JythonShell mJythonShell;

  @Inject
  public DoStopShellHandler(JythonShell jythonShell)
  {
    mJythonShell = jythonShell;
  }

  @Override
  public ZEPAPIResponse handle(ZEPAPIContext context) throws ZxError, JSONException
  {
    try
    {
      return mJythonShell.stop() ? ZEPAPIResponse.success("Jython shell stopped") : ZEPAPIResponse.fail("No Jython shell is running");
    }
    catch (IOException e)
    {
      return encodeException(e);
    }
  }
}
