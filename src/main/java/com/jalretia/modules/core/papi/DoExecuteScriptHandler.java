package com.jalretia.modules.core.papi;

import com.google.inject.Inject;
import com.jalretia.lib.Error.ZxError;
import com.jalretia.lib.json.JSONException;
import com.jalretia.lib.json.JSONObject;
import com.jalretia.lib.papi.ZEPAPIContext;
import com.jalretia.lib.papi.ZEPAPIHandler;
import com.jalretia.lib.papi.ZEPAPIResponse;
import com.jalretia.modules.core.services.JythonShell;

import java.io.File;
import java.io.IOException;

import org.python.core.PyException;

/**
 * Runs a Python script, the scripts of a directory or those of a zip (zipped true) with Jython,
 * and answers with what they printed. A relative path is taken from the caller's working
 * directory.
 */
public class DoExecuteScriptHandler extends ZEPAPIHandler
{
  private final JythonShell mJythonShell;

  @Inject
  public DoExecuteScriptHandler(JythonShell jythonShell)
  {
    mJythonShell = jythonShell;
  }

  @Override
  public ZEPAPIResponse handle(ZEPAPIContext context) throws ZxError, JSONException
  {
    File scriptFile = new File(context.getParameter("scriptFile"));
    if (!scriptFile.isAbsolute())
    {
      scriptFile = new File(context.getParameter("workingdir", ""), scriptFile.getPath());
    }
    try
    {
      String output = mJythonShell.execute(scriptFile, context.getBoolean("zipped", false));
      return ZEPAPIResponse.success(new JSONObject().put("output", output));
    }
    catch (IOException | PyException e)
    {
      return ZEPAPIResponse.fail(e.toString());
    }
  }
}
