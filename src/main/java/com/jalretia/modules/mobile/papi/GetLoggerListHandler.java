/*
 * Public API handler that lists the mobile log writers under response.loggers. Each writer
 * returned by ZELog.mobile.listLogWriter(true) becomes one JSON entry with its id, level, name,
 * description and a removal command line. Writers tied to an account also carry the forced window
 * size from WindowSizeCounterProvider, but only when that size is positive.
 */
package com.jalretia.modules.mobile.papi;

import com.google.inject.Inject;
import com.jalretia.lib.Error.ZxError;
import com.jalretia.lib.json.JSONArray;
import com.jalretia.lib.json.JSONException;
import com.jalretia.lib.json.JSONObject;
import com.tordara.jalretia.lib.log.ZELog;
import com.tordara.jalretia.lib.log.writers.ZELogWriter;
import com.tordara.jalretia.lib.log.writers.ZELogWriterAccount;
import com.jalretia.lib.papi.ZEPAPIContext;
import com.jalretia.lib.papi.ZEPAPIHandler;
import com.jalretia.lib.papi.ZEPAPIResponse;
import com.jalretia.modules.mobile.v2.engine.utils.WindowSizeCounterProvider;

public class GetLoggerListHandler extends ZEPAPIHandler
{
  private final WindowSizeCounterProvider mCounterProvider;

  @Inject
  public GetLoggerListHandler(
      WindowSizeCounterProvider counterProvider
  )
  {
    mCounterProvider = counterProvider;
  }

  @Override
  public ZEPAPIResponse handle( final ZEPAPIContext context ) throws ZxError, JSONException
  {
    ZEPAPIResponse resp = new ZEPAPIResponse();

    JSONArray loggerList = new JSONArray();
    for( final ZELogWriter logWriter : ZELog.mobile.listLogWriter( true ) )
    {
      JSONObject logger = new JSONObject();
      int forcedWindowSize = getWindowSizeFrom(logWriter);

      logger.put("id", logWriter.getId());
      logger.put("level", logWriter.getLevel());
      // The "window size" key is added only for positive values. Non-account writers get 0 from
      // getWindowSizeFrom, and a provider value of 0 or less is omitted in the same way.
      if(forcedWindowSize > 0)
      {
        logger.put("window size", forcedWindowSize);
      }
      logger.put("name", logWriter.getName());
      logger.put("description", logWriter.getDescription());
      // The command text ends with the writer id, so a writer with id 7 gets a command ending in
      // "doRemoveLogger 7".
      logger.put("remove command", "zxsuite mobile doRemoveLogger "+logWriter.getId());
      loggerList.put( logger );
    }
    resp.json().put( "response", new JSONObject().put("loggers", loggerList) );
    return resp.setOk();
  }

  /**
   * Only ZELogWriterAccount writers carry an account name to look up. Every other writer kind
   * falls back to 0, meaning no forced size.
   */
  private int getWindowSizeFrom(ZELogWriter logWriter)
  {
    if(logWriter instanceof ZELogWriterAccount)
    {
      String accountName = ((ZELogWriterAccount) logWriter).getAccountName();
      return mCounterProvider.getForceWindowSize(accountName);
    }
    return 0;
  }

  @Override
  public boolean needsModuleEnabled()
  {
    return false;
  }

}
